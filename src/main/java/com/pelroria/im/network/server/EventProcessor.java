/*
 * Turns server responses and client-side notices into events and delivers them to one registered
 * Listener or to other app services. A CallbackResult holding a response Packet is parsed by
 * doParseCallback, which walks the XML body's child elements and posts each decoded item through
 * addEvent. addEvent wraps any object in a new EventProcessor and hands it to
 * PelroriaIM.runOnBackgroundThread. When that runnable executes, run picks a handler by the
 * object's runtime type. Most handlers forward to the static listener, while info pairs,
 * connection states and message send states update licensing, ads, push settings, storage or the
 * Server instead. The listener is shared static state, so events reaching a null-checking handler
 * before registerListener is called are dropped.
 */
package com.pelroria.im.network.server;

import android.os.Handler;

import com.android.vending.licensing.Policy;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.events.AccountPropertyEvent;
import com.pelroria.im.events.AccountStatusChangeEvent;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.events.ContactEvent;
import com.pelroria.im.events.SendMessageStateEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.FileTransferRequest;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.InstantMessage.OutgoingMessageState;
import com.pelroria.im.model.License;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.network.XmlConstants;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance wraps one event object, fixed at construction, and handles it when run; the static
 * methods parse responses and post such instances.
 */
public class EventProcessor implements Runnable, XmlConstants {

    /**
     * Receiver of decoded events; run's handlers call one method per event kind, on whatever
     * thread is executing the EventProcessor.
     */
    public interface Listener {
        public void contactChangesReceived(BuddyAccount[] contactUpdates);
        public void contactAddEventReceived(BuddyAccount contact, String message);
        public void contactRemoveEventReceived(BuddyAccount contact);
        public void contactRemovedEventReceived(BuddyAccount contact);
        public void accountStatusChangesReceived(AccountStatusChangeEvent[] accountStatusEvents);
        public void fileTransferRequestReceived(FileTransferRequest fileTransferRequest);
        public void accountPropertyChanged(AccountPropertyEvent accountPropertyEvent);
        public void buddyIconEventsReceived(BuddyIconEvent[] iconEvents);
        public void accountConnected(UserAccount account);
        public void accountDisconnected(UserAccount account);
        public void accountsDisconnected(AccountsDisconnectedOnErrorEvent disconnectedOnErrorEvent);
        public void instantMessageReceived(InstantMessage msg);
        public void chatRoomInviteReceived(ChatRoomInvite inv);
        public void chatRoomEventReceived(ChatRoomEvent eve);
    }

    /**
     * Single receiver shared by every instance; registerListener replaces it wholesale, and each
     * forwarding handler reads it at the moment it runs.
     */
    static Listener listener = null;
    
    /**
     * Input for the packet-parsing path: doParseCallback reads pkt and, once the whole body has
     * parsed, runs onParseSuccessful; the Packet constructor sets both.
     */
    static class CallbackResult {
        private Runnable onParseSuccessful;
        Packet pkt;
  
        boolean encrypted;
        byte[] rawBytes;
 
        /**
         * Records only the encrypted flag and raw bytes; pkt and onParseSuccessful stay null with
         * this constructor.
         */
        CallbackResult(boolean encrypted, byte[] raw) {
            this.encrypted = encrypted;
            this.rawBytes = raw;
        }
        
        CallbackResult (Packet pkt, Runnable onParseSuccessful) {
            this.pkt = pkt;
            this.onParseSuccessful = onParseSuccessful;
        }
        
    }

    /**
     * The event to handle; its runtime class alone selects the branch in run, e.g. any String[] is
     * treated as a key/value info pair.
     */
    final Object toProcess;
    
    public EventProcessor(Object toProcess) {
        this.toProcess = toProcess;
    }

    /**
     * Dispatches toProcess to its handler by instanceof checks; the tested types are distinct, so
     * branch order does not change which handler runs. Any Throwable from a handler or listener is
     * logged and swallowed, so a failing event ends only this runnable.
     */
    @Override
    public void run() {
        if ( Log.debugEnabled() ) Log.d("EventProcessor", "runEventProcessing current thread:" + Thread.currentThread() + " toProcess:" + toProcess);
        try {
            if ( toProcess instanceof CallbackResult ) {
                CallbackResult r = (CallbackResult)toProcess;
                doParseCallback(r);
            } else if ( toProcess instanceof AccountStatusChangeEvent[] ) {
                processAccountStatusChangeEvents((AccountStatusChangeEvent[])toProcess);
            } else if ( toProcess instanceof BuddyAccount[] ) {
                processContactEvents((BuddyAccount[])toProcess);
            } else if ( toProcess instanceof BuddyIconEvent[] ) {
                processBuddyIconEvents((BuddyIconEvent[])toProcess);
            } else if ( toProcess instanceof ConnectionEvent ) {
                handleConnectionEvent((ConnectionEvent)toProcess);
            } else if ( toProcess instanceof InstantMessage ) {
                processMessageEvent((InstantMessage)toProcess);
            } else if ( toProcess instanceof ChatRoomInvite ) {
                processChatRoomInvite((ChatRoomInvite)toProcess);
            } else if ( toProcess instanceof ChatRoomEvent ) {
                processChatRoomEvent((ChatRoomEvent)toProcess);
            } else if ( toProcess instanceof String[] ) {
                String[] info = (String[])toProcess;
                // Info pairs come from the parser's "i" element as {name, value}; index 0 is the
                // key matched in processInfoUpdated.
                processInfoUpdated(info[0], info[1]);
            } else if ( toProcess instanceof SendMessageStateEvent ) {
                processMessageStateEvent((SendMessageStateEvent)toProcess);
            } else if ( toProcess instanceof ConnectionState ) {
                processConnectionState ((ConnectionState)toProcess);
            } else if ( toProcess instanceof AccountsDisconnectedOnErrorEvent ) {
                processAccountsDisconnected ((AccountsDisconnectedOnErrorEvent)toProcess);
            } else if ( toProcess instanceof AccountPropertyEvent ) {
                processAccountPropertyEvent ((AccountPropertyEvent)toProcess);
            } else if ( toProcess instanceof InvalidLicenseKeyException ) {
            	// An invalid license key is reported by posting ACCOUNT_DATA_CHANGED once per user
            	// account, with this processor as the sender.
            	for (UserAccount account : User.getInstance().getAllUserAccounts()) {
            		NotificationCenter.sharedCenter().postNotification( Notifiable.Type.ACCOUNT_DATA_CHANGED, this, account);
            	}
            } else if ( toProcess instanceof FileTransferRequest ) {
            	processFileTransferRequest((FileTransferRequest)toProcess);
            } else if ( toProcess instanceof ContactEvent ) {
                processContactEvents((ContactEvent)toProcess);
            } else  {
                // Types not listed above are only logged, never forwarded.
                Log.e("EventProcessor", "event processing for event " + toProcess + " not configured"  );
            }
        } catch ( Throwable th) {
            if ( Log.errorEnabled() ) Log.e("EventProcessor", "failed to process event: " + toProcess, th);
        }
    }
    
    /**
     * Like the other listener-forwarding handlers, drops the event when no listener is registered.
     */
    private void processFileTransferRequest(FileTransferRequest fileTransferRequest) {
		if ( listener != null ) {
			listener.fileTransferRequestReceived(fileTransferRequest);
		}
	}

	private void processAccountsDisconnected(AccountsDisconnectedOnErrorEvent disconnectedOnErrorEvent) {
        if ( listener != null ) {
            listener.accountsDisconnected(disconnectedOnErrorEvent);
        }
    }

    private void processAccountPropertyEvent(AccountPropertyEvent accountPropertyEvent) {
        if ( listener != null ) {
            listener.accountPropertyChanged(accountPropertyEvent);
        }
    }

    /**
     * Stores the state through ConnectionState's static saver; no listener is involved.
     */
    private void processConnectionState (ConnectionState connectionState) {
        ConnectionState.saveConnectionState(connectionState);
    }

	/**
	 * Applies the new send state to its message and persists it before any failure is reported, so
	 * the saved message already carries that state when the exception reaches the Server.
	 */
	private void processMessageStateEvent(SendMessageStateEvent evt) {
        OutgoingMessageState state = evt.getState();
        InstantMessage msg = evt.getMessage();
        
        msg.setOutgoingMessageState(state, true);
        MessageDataSource.saveMessage(msg);
        
        // Only a failed send that carries an exception is reported; a failure without one is just
        // saved.
        if ( state == OutgoingMessageState.OutgoingMessageStateSendFailed && evt.getException() != null ) {
            Server.getInstance().fireExceptionOccured(new JTExceptionInfo(evt.getException()));
        }
    }

    /**
     * Applies one server-sent setting chosen by key. Keys are compared exactly, except
     * supportsdetachforall and pushtokenexpired, which ignore case; unknown keys do nothing.
     */
    private void processInfoUpdated(String key, String value) {
    	Server server = Server.getInstance();
    	if ( "clientkey".equals(key) ) {
            // The license client key changes only for a value that is non-empty after trimming and
            // differs from the key in PelroriaParams; e.g. stored "k1" with value "k2" updates it,
            // while "k1" or "  " leaves it alone.
            if ( TextUtils.isNotEmptyTrimmed(value) && !value.equals(PelroriaParams.getInstance().getClientKey()) ) {
                Policy policy = PelroriaIM.getInstance().getPolicy();
                License license = policy.getLicense();
                // The changed License is handed back through setLicense, the same
                // read-modify-write the keytype and expirationtime branches use.
                license.setClientKey(value);
                policy.setLicense(license);
            }
    		Log.e("EventProcessor", "NOT IMPLEMETED CLIENT KEY HERE key :" + key + ",value:" + value);
    	} else if ( "keytype".equals(key) ) {
            Policy policy = PelroriaIM.getInstance().getPolicy();
            License license = policy.getLicense();
            // Without an existing license the new type is dropped.
            if ( license != null ) {
                license.setLicenseType(value);
                policy.setLicense(license);
                if ( Log.infoEnabled() ) Log.i("EventProcessor","GOT NEW LICENSE TYPE " + value);
            }
        } else if ( "timeout".equals(key) ) {
            // A result of -1 leaves the session timeout unchanged; e.g. value "300" sets it to
            // 300, which the log reports as seconds.
            int timeOut = Util.toInt(value, -1);
            if ( timeOut != -1 ) {
                server.setSessionTimeout(timeOut);
                if ( Log.infoEnabled () ) Log.i("EventProcessor", "GOT SESSION TIME OUT VAL  " + timeOut + " seconds");
            }
        } else if ( "ads".equals(key) ) {
            // Only the exact string "1" enables ads; "0", "true" or any other value disables them.
            AdManager.getInstance().setServerFlagShowAds(value.equals("1"));
        } else if ( "adwhirlroot".equals(key) || "adwurl".equals(key)) {
        	AdManager.getInstance().setAdwhirlUrl(value);
        } else if ( "adwhirlappid".equals(key) || "adwid".equals(key)) {
        	AdManager.getInstance().setAdwhirlKey(value);
        } else if ("expirationtime".equals(key)) {
            Policy policy = PelroriaIM.getInstance().getPolicy();
            License license = policy.getLicense();
            if ( license != null ) {
                // The value must be a decimal long; otherwise parseLong throws
                // NumberFormatException, which run's catch logs, and the license stays unchanged.
                license.setExpirationTime(Long.parseLong(value));
                policy.setLicense(license);
            }
        }  else if ( "ost".equals(key) ) {
            // Stops the server only while logged in; when logged out this key has no effect.
            if (server.isLoggedIn()) {
            	server.stopServer(null);
            }
        } else if ( "c2dmSenderId".equals(key) ) {
        	PelroriaParams params = PelroriaParams.getInstance();
        	// Stores the sender id only when it differs, but re-prepares push registration in both
        	// cases.
        	if ( !value.equals(params.getC2DMSender()) ) {
        		params.setC2DMSender(value);
        	}
        	PelroriaIM.getInstance().prepareForC2DM();
        } else if ( "supportsdetachforall".equalsIgnoreCase(key) ) {
        	PelroriaIM.getInstance().prepareForC2DM();
        } else if ( "pushtokenexpired".equalsIgnoreCase(key) ) {
        	final PelroriaIM app = PelroriaIM.getInstance();
        	app.pushTokenExpired();
        	Handler handler = app.getHandler();
        	// pushTokenExpired runs at once; prepareForC2DM is posted to the app's Handler to run
        	// 5*1000 = 5000 ms later, on that Handler's thread rather than this one.
        	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					app.prepareForC2DM();
				}
			}, 5*1000);
        }
    }

    /**
     * Validates and parses one response packet, running onParseSuccessful only if parsing finished
     * without throwing. A bad response code first tries a relogin and stops the server only if
     * that fails; any other exception, parse errors included, stops it at once.
     */
    private static void doParseCallback(CallbackResult callbackResult) {
        Server server = Server.getInstance();
        Packet pkt = callbackResult.pkt;
        try {
            pkt.validateResponseCodeOK();
            XmlPullParser parser = pkt.openParser();
            doParseCallback(parser);
            callbackResult.onParseSuccessful.run();
        } catch ( UnexpectedResponseCodeException ex) {
            if ( Log.errorEnabled() ) Log.e("EventProcessor","UnexpectedResponseCodeException on parse call back: ");
            boolean success = server.tryReloginOnInvalidResponseCode(ex);
            if ( !success ) {
               server.stopOnError(ex);
            }
        } catch (Exception ex) {
            if ( Log.errorEnabled() ) Log.e("EventProcessor", "Unexpected Exception Occurred in ParseCallback", ex);
            server.stopOnError(ex);
        }
    }
    
    /**
     * Reads one body element whose direct children are stanzas and turns each into posted events;
     * on return the parser sits on the closing body tag. A first element other than body makes
     * require throw XmlPullParserException.
     */
    private static void doParseCallback(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "body");
        // Only start tags are acted on, so text and whitespace between stanzas are skipped. Each
        // child handler must leave the parser on its own end tag, so the next END_TAG the loop
        // meets is the closing body tag.
        int evtType = parser.next();
        
        // Consecutive "c" stanzas are collected here and posted as one BuddyAccount[] plus one
        // BuddyIconEvent[].
        ArrayList<BuddyAccount> contacts = new ArrayList<BuddyAccount>();
        ArrayList<BuddyIconEvent> buddyIconEvents = new ArrayList<BuddyIconEvent>();
        Server server = Server.getInstance();
        boolean endToken = false;

        while ( evtType != XmlPullParser.END_TAG ) {
            if ( evtType == XmlPullParser.START_TAG ) {
                String tagName = parser.getName();

                if ( Log.verboseEnabled() ) Log.v("EventProcessor", "Parsing stanza, id=" + parser.getAttributeValue(null, "i"));

                // A batch is flushed as soon as a non-"c" stanza starts, so contacts are posted
                // before the event that follows them; e.g. c, c, m, c posts a BuddyAccount[2],
                // then the message, then a BuddyAccount[1] after the loop. Icon events only come
                // from "c" stanzas, so checking contacts alone is enough.
                if ( !"c".equals(tagName) && !contacts.isEmpty() ) {
                    fireContactUpdates(contacts);
                    fireBuddyIconUpdates(buddyIconEvents);
                    contacts.clear();
                    buddyIconEvents.clear();
                }

                // A "to" element must be empty: nextTag throws on non-whitespace content, and
                // require checks that the tag being closed is "to".
                if ( "to".equals(tagName) ) {
                    // just skip ahead
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "to");
                } else if ( "cn".equals(tagName) ) {
                    ConnectionEvent evt = ParserUtils.readConnectionEvent(parser);
                    addEvent(evt);
                } else if ( "c".equals(tagName) ) {
                    BuddyAccount buddy = ParserUtils.readContact(parser);
                    contacts.add(buddy);
                    // Icon data carried inside a contact becomes a separate BuddyIconEvent and is
                    // removed from the contact's properties, so the contact update no longer
                    // carries it.
                    String iconHash = buddy.getProperty("buddyIconHash");
                    if ( iconHash != null ) {
                        String iconData = buddy.getProperty("buddyIconData");
                        BuddyIconEvent buddyIconEvt = new BuddyIconEvent(buddy.getUserAccount(), buddy.getUsername(), iconHash, iconData);
                        buddyIconEvents.add(buddyIconEvt);
                        buddy.removeExtendedProperty("buddyIconHash");
                        buddy.removeExtendedProperty("buddyIconData");
                    }
                } else if ( "bi".equals(tagName) ) {
                    BuddyIconEvent buddyIconEvent = ParserUtils.readIconEvent(parser);
                    // A standalone "bi" icon is posted at once as a one-element array, not batched
                    // with contacts.
                    addEvent(new BuddyIconEvent[] {buddyIconEvent});
                } else if ( "ce".equals(tagName) ) {
                    addEvent(ParserUtils.readContactEvent(parser));
                } else if ( "ri".equals(tagName) ) {
                    addEvent(ParserUtils.readRoomInvite(parser));
                } else if ( "re".equals(tagName) ) {
                    addEvent(ParserUtils.readChatRoomEvent(parser));
                } else if ( "ap".equals(tagName) ) {
                    addEvent(ParserUtils.readAccountProperty(parser));
                } else if ( "m".equals(tagName) ) {
                    InstantMessage msg = ParserUtils.readMessage(parser);
                    addEvent(msg);
                } else if ( "i".equals(tagName) ) {
                    // The value is the element's text; nextText leaves the parser on the closing
                    // "i" tag and throws if the element holds child tags.
                    String name = parser.getAttributeValue(null, "n");
                    String value = parser.nextText();
                    parser.require(XmlPullParser.END_TAG, null, "i");
                    if ( Log.debugEnabled() ) Log.d("EventProcessor", "info, name=" + name + ", value=" + value);
                    // Posted as a two-element String[] so that run routes it to
                    // processInfoUpdated.
                    addEvent(new String[] {name, value});
                } else if ( "s".equals(tagName) ) {
                    AccountStatusChangeEvent statusChangeEvents = ParserUtils.readAccountStatusChange(parser);
                    // The single-event overload wraps this into a one-element array before
                    // posting.
                    fireAccountStatusChangesReceived(statusChangeEvents);
                } else if ( "e".equals(tagName) ) {
                    // An "e" element marks the end of the session; its text is discarded and the
                    // flag is acted on after the next parser event.
                    parser.nextText();
                    parser.require(XmlPullParser.END_TAG, null, "e");
                    endToken = true;
                } else if ( "ir".equals(tagName) ) {
                    // The text of "ir" is read and discarded.
                    parser.nextText();
                } else if ( "ft".equals(tagName) ) {
                	FileTransferRequest rqst = ParserUtils.readFileTransferRequest(parser);
                	Log.e("EventProcessor","FileTransfer Request received:"+rqst);
                	addEvent(rqst);
                } else {
                    // Any other tag goes to ParserUtils.handleUnexpectedTag along with its name.
                    ParserUtils.handleUnexpectedTag(parser, tagName);
                }
            }

            if ( Log.verboseEnabled() ) Log.v("EventProcessor", "next stanza " + Thread.currentThread());
            evtType = parser.next();
            // an end token is only honoured when it is directly followed by the closing body tag
            if ( endToken ) {
                // require does not move the parser, so when it passes, evtType is already END_TAG
                // and the loop exits after all logged-in accounts are removed. E.g. e followed by
                // the closing body tag removes them, while e followed by an m stanza logs, clears
                // the flag and keeps parsing.
                try {
                    parser.require(XmlPullParser.END_TAG, null, "body");
                    server.removeAllLoggedInAccounts();
                } catch (XmlPullParserException e) {
                    if ( Log.errorEnabled() ) Log.e("EventProcessor", "out of order end token received, ignoring...");
                    endToken = false;
                }
            }
        }

        // Flushes contacts that ran up to the end of the body; both fire methods post nothing when
        // their list is empty.
        fireContactUpdates(contacts);
        contacts.clear();
        fireBuddyIconUpdates(buddyIconEvents);
        buddyIconEvents.clear();
        
        if ( Log.verboseEnabled() ) Log.v("EventProcessor", "end tag");
        // Confirms the loop stopped on the closing body tag and not on another element's end tag;
        // a mismatch throws, and the packet-level doParseCallback turns that into stopOnError.
        parser.require(XmlPullParser.END_TAG, null, "body");
    }

    /**
     * Reports a connect or disconnect for one account. Every disconnect reaches
     * accountDisconnected; an error disconnect with a non-null account also reaches
     * accountsDisconnected, on this same thread, as a one-account event carrying evt.getError().
     */
    private void handleConnectionEvent(ConnectionEvent evt) {
        if ( evt.isConnected() ) {
            if ( listener != null ) {
                listener.accountConnected(evt.getAccount());
            }
        } else {
            if ( listener != null ) {
                listener.accountDisconnected(evt.getAccount());
            }

            if ( evt.isError() ) {
                ArrayList<UserAccount> accountsDisconnected = new ArrayList<UserAccount>(1);
                if(evt.getAccount()!= null){
                	accountsDisconnected.add(evt.getAccount());
                	AccountsDisconnectedOnErrorEvent disconnectedEvt = new AccountsDisconnectedOnErrorEvent(accountsDisconnected, evt.getError());
                	processAccountsDisconnected(disconnectedEvt);
                }
            }
        }
    }
    
    /**
     * Posts a whole list as one array event; an empty list posts nothing.
     */
    private static void fireAccountStatusChangesReceived(ArrayList<AccountStatusChangeEvent> statusChangeEvents) {
        if (statusChangeEvents.size()==0)
            return;
        
        AccountStatusChangeEvent[] statusEventArray = new AccountStatusChangeEvent[statusChangeEvents.size()];
        
        addEvent(statusChangeEvents.toArray(statusEventArray));
    }

    /**
     * Wraps a single status change so run can route it by its array type.
     */
    private static void fireAccountStatusChangesReceived(AccountStatusChangeEvent statusChangeEvent) {
        addEvent(new AccountStatusChangeEvent[] {statusChangeEvent});
    }

    
    /**
     * Only non-empty arrays reach the listener.
     */
    private void processAccountStatusChangeEvents(AccountStatusChangeEvent[] statusEventArray) {
        if ( Log.verboseEnabled() ) Log.v("EventProcessor", "processAccountStatusChangeEvents received statusEventArray:" + statusEventArray.length + " and listener is " + listener);
        
        if (listener!= null && statusEventArray.length > 0)
            listener.accountStatusChangesReceived(statusEventArray);
    }

    /**
     * Only non-empty contact arrays reach the listener.
     */
    private void processContactEvents(BuddyAccount[] buddyAccountArray) {
        if ( Log.verboseEnabled() ) Log.v("EventProcessor", "processContactEvents received buddyAccountArray:" + buddyAccountArray.length + " and listener is " + listener);
        
        if ( listener != null && buddyAccountArray.length > 0 )
            listener.contactChangesReceived(buddyAccountArray);
            
    }
    
    /**
     * Forwards even an empty array; it is fireBuddyIconUpdates that keeps empty lists from being
     * posted.
     */
    private void processBuddyIconEvents(BuddyIconEvent[] buddyIconEvents) {
        if ( Log.verboseEnabled() ) Log.v("EventProcessor", "processContactEvents received buddyIconEvents:" + buddyIconEvents.length + " and listener is " + listener);
        
        if ( listener != null )
            listener.buddyIconEventsReceived(buddyIconEvents);
    }
    
    /**
     * Picks the callback from the event's flags, tested in the order add request, remove request,
     * removed; only an add passes along the accompanying message. An event with none of these
     * flags is logged as an error.
     */
    private void processContactEvents(ContactEvent contactEvent) {
        if ( contactEvent.isAddRequest() ){
            if ( Log.debugEnabled() ) Log.d("EventProcessor", "processContactEvents, Add Buddy received for " + contactEvent.getContact().getUsername() + " and listener is " + listener);
            listener.contactAddEventReceived(contactEvent.getContact(), contactEvent.getMessage());
        } else if(contactEvent.isRemoveRequest() ) {
            if ( Log.debugEnabled() ) Log.d("EventProcessor", "processContactEvents, Remove Buddy received for " + contactEvent.getContact().getUsername() + " and listener is " + listener);
            listener.contactRemoveEventReceived(contactEvent.getContact());
        } else if(contactEvent.isRemovedEvent() ) {
            if ( Log.debugEnabled() ) Log.d("EventProcessor", "processContactEvents, Removed Buddy received for " + contactEvent.getContact().getUsername() + " and listener is " + listener);
            listener.contactRemovedEventReceived(contactEvent.getContact());
        } else {
            Log.e("EventProcessor", "processContactEvents not implemented" );
        }
    }

    private void processMessageEvent (InstantMessage instantMessage) {
        if ( listener != null ) {
            listener.instantMessageReceived(instantMessage);
        }
    }

    private void processChatRoomInvite (ChatRoomInvite invite) {
        if ( listener != null ) {
            listener.chatRoomInviteReceived(invite);
        }
    }

    private void processChatRoomEvent (ChatRoomEvent event) {
        if ( listener != null ) {
            listener.chatRoomEventReceived(event);
        }
    }

    /**
     * Copies the list into a new array and posts that; null or empty lists post nothing. The
     * posted array is separate from the list, so the parser's later clear() leaves the event
     * intact.
     */
    private static void fireBuddyIconUpdates(ArrayList<BuddyIconEvent> buddyIconUpdates) {
        if ( Log.debugEnabled() ) Log.d("EventProcessor", "buddyIconUpdates :" + buddyIconUpdates);
        if (buddyIconUpdates == null || buddyIconUpdates.size() == 0)
            return;

        BuddyIconEvent[] biArray = new BuddyIconEvent [buddyIconUpdates.size()];
        addEvent(buddyIconUpdates.toArray(biArray));
    }

    /**
     * The list must be non-null, since size() is called before any check; the parser always passes
     * its own list.
     */
    private static void fireContactUpdates(ArrayList<BuddyAccount> contacts) {
        if ( Log.debugEnabled() ) Log.d("EventProcessor", "contactUpdates :" + contacts.size());
        if (contacts.size() == 0)
            return;
        
        BuddyAccount[] contactArray = new BuddyAccount [contacts.size()];
        addEvent(contacts.toArray(contactArray));
    }

    /**
     * Posts any event: wraps it in a new EventProcessor and hands it to PelroriaIM's background
     * runner, so the caller does not wait for handling. Types that run does not recognise are only
     * logged when they execute.
     */
    public static void addEvent(Object toProcess) {
        if ( Log.debugEnabled() ) Log.d("EventProcessor", "addEvent, event=" + toProcess);
        PelroriaIM.getInstance().runOnBackgroundThread(new EventProcessor(toProcess));
    }
    
    /**
     * Posts each element of the Vector as its own event, in enumeration order.
     */
    static void addEvents(Vector events) {
        for (Enumeration en = events.elements(); en.hasMoreElements();) {
            Object evt = en.nextElement();
            addEvent(evt);
        }        
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding in the handlers that check for
     * null.
     */
    public static void registerListener(Listener listener) {
        EventProcessor.listener = listener;
    }
    
    /**
     * Parses a callback result on the calling thread, whereas addEvent(callbackResult) would parse
     * it later inside run; events found while parsing are still posted through addEvent.
     */
    public static void runEvent(CallbackResult callbackResult) {
        doParseCallback(callbackResult);
    }
}
