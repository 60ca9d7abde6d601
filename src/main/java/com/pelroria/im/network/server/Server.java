/*
 * A process-wide singleton that owns the gateway session. startSession or resumeSession builds a
 * ConnectionState and the primary AsyncSocketConnection. As that socket's listener, this object
 * keeps the state's stanza id and heartbeat time current and schedules reconnects on the shared
 * timer. The list of logged-in accounts governs the session: removing the last account ends it,
 * and a timed-out session is replaced by signing the listed accounts on again through
 * MultiLoginTask. Each app call is a string map keyed by "account" plus call-specific names, sent
 * over the primary socket with an InvocationBasedPacketHandler for the reply. Session-less calls
 * go over HTTP to the bootstrap or failover URL. Results leave as EventProcessor events or
 * NotificationCenter posts.
 */
package com.pelroria.im.network.server;

import android.util.Xml;

import com.pelroria.im.IncomingNotification;
import com.pelroria.im.InvalidLicenseKeyException;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.events.AccountsDisconnectedOnErrorEvent;
import com.pelroria.im.events.BuddyIconEvent;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.AsyncSocketConnection;
import com.pelroria.im.network.Callback;
import com.pelroria.im.network.ConnectionEvent;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.network.NetworkException;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.network.OutOfCoverageException;
import com.pelroria.im.network.Packet;
import com.pelroria.im.network.ParserUtils;
import com.pelroria.im.network.ReceiveFileTransfer;
import com.pelroria.im.network.SelectorRunnable;
import com.pelroria.im.network.SendFileTransfer;
import com.pelroria.im.network.SocketConnectionListener;
import com.pelroria.im.network.UnexpectedResponseCodeException;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;

import org.bouncycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * The client side of the Pelroria gateway: session-less HTTP calls, the session socket with its listen
 * long-poll, and the calls the app makes on a session (names in /work/tools/calls.md).
 */
public class Server implements SocketConnectionListener, Notifiable {
	private static final String LOG_TAG = "Server";

	/**
	 * Call names sent over the session socket; each method below pairs one of them with its own
	 * parameter names.
	 */
	public static final String CALL_SET_STATUS = "setstatus";
	public static final String CALL_SET_PROPERTY = "setproperty";
	public static final String CALL_SET_ICON = "seticon";
	public static final String CALL_ADD_CONTACT = "addcontact";
	public static final String CALL_REMOVE_CONTACT = "removecontact";
	public static final String CALL_EDIT_CONTACT = "editcontact";
	public static final String CALL_MOVE_CONTACT = "movecontact";
	public static final String CALL_BLOCK_CONTACT = "blockcontact";
	public static final String CALL_SEND_MESSAGE = "message";
	public static final String CALL_START_ROOM = "startroom";
	public static final String CALL_JOIN_ROOM = "joinroom";
	public static final String CALL_LEAVE_ROOM = "leaveroom";
	public static final String CALL_INVITE_ROOM = "inviteroom";
	public static final String CALL_ACCEPT_INVITE = "acceptinvite";
	public static final String CALL_DENY_INVITE = "denyinvite";
	public static final String CALL_DENY_FILE = "denyfile";
	public static final String CALL_LOGOUT_POP = "logoutpop";

	/**
	 * Wait of 5 s in milliseconds before each socket retry, whether after a close, a failed open
	 * or a failed reconnect.
	 */
	static final long RECONNECT_DELAY = 5 * 1000;

	/**
	 * Reports the end of an asynchronous call. On success the data is a ChatRoomEvent for room
	 * calls and null otherwise; on failure it is an error message String or an Exception.
	 */
	public interface ProgressCallback {
		void onTaskCompleted(boolean success, Object data);
	}

	private static Server instance;

	/**
	 * Created and started on first use by getSelectorRunnable, then kept.
	 */
	private SelectorRunnable selector;
	/**
	 * The current session socket. It is replaced on reconnect and nulled by endSession, and the
	 * listener callbacks compare against it so that stale sockets are ignored.
	 */
	private AsyncSocketConnection primaryConnection;
	/**
	 * Session host, port, token, last stanza id and clock offset; null when there is no session.
	 */
	private ConnectionState connectionState;
	/**
	 * Synchronized because timer tasks change it as well as callers. isLoggedIn reads its
	 * emptiness, and removing the last entry ends the session.
	 */
	private final List<UserAccount> loggedInAccounts = Collections.synchronizedList(new ArrayList<UserAccount>());
	/**
	 * When set, getServerUrl returns the failover URL instead of the bootstrap URL.
	 */
	private boolean failedOver;
	/**
	 * Set while a retry is scheduled or its new socket has not opened yet, so repeated close or
	 * failure callbacks produce only one pending retry.
	 */
	private boolean reconnecting;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized Server getInstance() {
		if (instance == null) {
			instance = new Server();
		}
		return instance;
	}

	private Server() {
		NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.SETTINGS_CHANGED, null, this);
		NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.NOTIFICATION_REGISTERED_C2DM, null, this);
	}

	/** A changed setting (auto-away, session timeout, push) or a new push registration goes to the gateway with the
	 * next listen; the alert sounds and vibrations are read again. */
	public void notificationReceived(IncomingNotification notification) {
		// The field is copied to a local, as in the other methods, so an endSession that nulls it
		// cannot strike between the check and the use.
		AsyncSocketConnection conn = primaryConnection;
		if (conn != null) {
			conn.forceSendAutoAwayPushParams();
		}
		AlertUtils.initializeSounds();
		AlertUtils.initializeVibrations();
	}

	public static XmlPullParser createParser(String xml) throws XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	/**
	 * Synchronized so concurrent first calls start only one selector. If the constructor throws,
	 * the field stays null and the next call tries again.
	 */
	public synchronized SelectorRunnable getSelectorRunnable() throws IOException {
		if (selector == null) {
			selector = new SelectorRunnable();
			selector.start();
		}
		return selector;
	}

	/**
	 * Runs the task once, after delayMs, on the app's shared timer.
	 */
	public void scheduleTask(TimerTask task, long delayMs) {
		PelroriaIM.getInstance().getTimer().schedule(task, delayMs);
	}

	/** server time (seconds) to local time (ms), using the difference seen at session start */
	public long toLocalTime(long serverSeconds) {
		ConnectionState state = connectionState;
		// The offset is local seconds minus server seconds at session start. For example, local
		// 1000 and server 990 give 10, so server time 1000 becomes 1010000 ms. Without a session
		// the offset is 0.
		return (serverSeconds + (state == null ? 0 : state.getServerTimeDiff())) * 1000L;
	}

	public String getServerUrl() {
		return failedOver ? PelroriaIM.getInstance().getFailoverUrl() : PelroriaIM.getInstance().getBootstrapUrl();
	}

	public ConnectionState getConnectionState() {
		return connectionState;
	}

	public void setSessionTimeout(int seconds) {
		ConnectionState state = connectionState;
		if (state != null) {
			state.setSessionTimeout(seconds);
		}
	}

	/**
	 * A session exists from startSession or a successful resumeSession until endSession clears the
	 * state.
	 */
	public boolean hasSession() {
		ConnectionState state = connectionState;
		return state != null && state.getSessionToken() != null;
	}

	/**
	 * True while any account is in the logged-in list, whether or not the socket is open.
	 */
	public boolean isLoggedIn() {
		return !loggedInAccounts.isEmpty();
	}

	public boolean isConnected() {
		AsyncSocketConnection conn = primaryConnection;
		return conn != null && conn.isValid();
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	public boolean isFailedOver() {
		return failedOver;
	}

	public void setFailedOver(boolean failedOver) {
		this.failedOver = failedOver;
	}

	/* ---------------- transport ---------------- */

	public void callSessionless(String call, Map<String, String> params, InvocationBasedPacketHandler handler) throws NetworkException {
		callSessionless(call, params, handler, null);
	}

	public void callSessionless(String call, Map<String, String> params, InvocationBasedPacketHandler handler, String url) throws NetworkException {
		// A non-blank url overrides the bootstrap or failover URL, and a false result from
		// httpCall becomes an OutOfCoverageException.
		if (!HttpConnection.httpCall(TextUtils.isNotEmptyTrimmed(url) ? url : getServerUrl(), call, params, handler, true)) {
			throw new OutOfCoverageException("Can not connect to Pelroria server");
		}
	}

	public void callSessionRequired(String call, Map<String, String> params, InvocationBasedPacketHandler handler, boolean forceEncrypt)
			throws NetworkException, UnexpectedResponseCodeException, IOException {
		// Only the primary socket carries session calls. With no socket, or an invalid one, the
		// call throws at once.
		AsyncSocketConnection conn = primaryConnection;
		if (conn == null || !conn.isValid()) {
			throw new NetworkException("Not connected to Pelroria server");
		}
		if (Log.debugEnabled()) {
			Log.d(LOG_TAG, "callSessionRequired " + call);
		}
		conn.call(call, params, handler, forceEncrypt);
	}

	/**
	 * Session call whose reply goes to a handler built from the call name alone, with no forced
	 * encryption; used by methods that report no result.
	 */
	private void callSession(String call, Map<String, String> params) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSessionRequired(call, params, new InvocationBasedPacketHandler(call), false);
	}

	/**
	 * Always puts the account key as "account", then the name/value pairs from the varargs. Pairs
	 * with a null value are skipped and a trailing unpaired name is ignored; for example
	 * ("name","n","value",null) gives {account, name=n}.
	 */
	private static Map<String, String> accountParams(UserAccount account, String... namesAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account.getKey());
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				params.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return params;
	}

	/**
	 * Comma-joins the buddies' usernames, so buddies a and b give "a,b". Returns null for a null
	 * or empty list, so accountParams leaves the parameter out.
	 */
	private static String usernames(List<BuddyAccount> buddies) {
		if (buddies == null || buddies.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (BuddyAccount buddy : buddies) {
			sb.append(sb.length() == 0 ? "" : ",").append(buddy.getUsername());
		}
		return sb.toString();
	}

	/* ---------------- session ---------------- */

	public void startSession(String socketUrl, String token, int startStanzaId, long timestamp) throws IOException, OutOfCoverageException {
		String hostPort = socketUrl.contains("://") ? socketUrl.substring(socketUrl.indexOf("://") + 3) : socketUrl;
		int colon = hostPort.lastIndexOf(':');
		ConnectionState state = new ConnectionState();
		state.setSessionToken(token);
		state.setHost(hostPort.substring(0, colon));
		state.setPort(Integer.parseInt(hostPort.substring(colon + 1).replace("/", "")));
		state.setLastStanzaId(startStanzaId);
		// Clock offset in whole seconds, local minus server, which toLocalTime adds back.
		state.setServerTimeDiff((int) (System.currentTimeMillis() / 1000 - timestamp));
		state.setLastHearbeatTime(new Date());
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "startSession " + state.getHost() + ":" + state.getPort() + ", stanza=" + startStanzaId);
		}
		connectionState = state;
		primaryConnection = new AsyncSocketConnection(state.getHost(), state.getPort(), token, startStanzaId, true, this);
		// The state itself is posted as an event, as every heartbeat does in
		// connectionDidReceiveCallbackPacket.
		addEvent(state);
	}

	/** after a start: the session saved at its last heartbeat goes on with the accounts stored as signed on, unless it timed out */
	public void resumeSession(ConnectionState state) {
		List<UserAccount> accounts = User.getInstance().getOnlineAccounts();
		// Resumes only when there is a saved state that has not timed out and at least one account
		// stored as online. The socket is rebuilt with the saved token and last stanza id.
		if (state != null && !state.isTimedOut() && !accounts.isEmpty()) {
			connectionState = state;
			loggedInAccounts.addAll(accounts);
			try {
				primaryConnection = new AsyncSocketConnection(state.getHost(), state.getPort(), state.getSessionToken(), state.getLastStanzaId(), true, this);
				return;
			} catch (Exception e) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "resumeSession failed", e);
				}
			}
		}
		// Reached when there is nothing to resume or the socket could not be built. Each account
		// gets a disconnected ConnectionEvent, which addEvent uses to remove it from the list;
		// removing the last one ends any half-set session.
		for (UserAccount account : accounts) {
			addEvent(new ConnectionEvent(account, false, null));
		}
	}

	/**
	 * The fields are nulled before the old socket closes, so that socket's close callback finds it
	 * is no longer primary and reconnect returns. The stored state is removed and a null
	 * connection-state notification posted only when a session existed, so repeated calls stay
	 * quiet.
	 */
	private void endSession() {
		AsyncSocketConnection conn = primaryConnection;
		boolean hadSession = connectionState != null;
		primaryConnection = null;
		connectionState = null;
		reconnecting = false;
		if (conn != null) {
			conn.close();
		}
		if (hadSession) {
			if (Log.infoEnabled()) {
				Log.i(LOG_TAG, "session ended");
			}
			PropertiesDataSource.removeProperty(PropertiesDataSource.KEY_CONNECTION_STATE);
			NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SERVER_CONNECTION_STATE, this, null);
		}
	}

	/**
	 * Acts only for the current primary socket, only with a session, and only when no retry is
	 * already pending. The timer task checks again because the session may end or be replaced
	 * during the delay, and it does nothing while the network is down.
	 */
	private void reconnect(final AsyncSocketConnection conn, long delay) {
		if (conn != primaryConnection || !hasSession() || reconnecting) {
			return;
		}
		reconnecting = true;
		NetworkState.setReconnectingState();
		scheduleTask(new TimerTask() {
			@Override
			public void run() {
				ConnectionState state = connectionState;
				if (conn != primaryConnection || state == null || NetworkState.isNotConnected()) {
					return;
				}
				// A timed-out session is not resumed: every account signs on again instead.
				// Otherwise a new socket is made from the old one, and reconnecting stays set
				// until connectionDidOpen.
				if (state.isTimedOut()) {
					relogin();
				} else {
					try {
						primaryConnection = conn.createSocketConnection();
					} catch (OutOfCoverageException e) {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "reconnect failed", e);
						}
						// Cleared first so the nested reconnect passes its guard and schedules the
						// next try.
						reconnecting = false;
						reconnect(conn, RECONNECT_DELAY);
					}
				}
			}
		}, delay);
	}

	/**
	 * Returns false without a session or without accounts; hasSession must be checked before
	 * endSession clears the state. The accounts are copied, the list cleared, and the copy signed
	 * on again with MODE_OFFLINE and no message.
	 */
	private boolean relogin() {
		List<UserAccount> accounts = new ArrayList<UserAccount>(loggedInAccounts);
		if (!hasSession() || accounts.isEmpty()) {
			return false;
		}
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "session lost, signing on again " + accounts.size() + " accounts");
		}
		loggedInAccounts.clear();
		endSession();
		new MultiLoginTask(accounts, Mode.MODE_OFFLINE, null, this).run();
		return true;
	}

	/**
	 * Closes the primary socket as having no connection. If that close reaches connectionDidClose,
	 * no reconnect follows while NetworkState reports no connection.
	 */
	public void connectionLost() {
		AsyncSocketConnection conn = primaryConnection;
		if (conn != null) {
			conn.closeBecauseOfNoConnection();
		}
	}

	/**
	 * A primary socket that is no longer valid is retried at once. reconnecting is cleared so that
	 * a retry left from before the outage does not block this one.
	 */
	public void connectionGained() {
		AsyncSocketConnection conn = primaryConnection;
		if (conn != null && !conn.isValid()) {
			reconnecting = false;
			reconnect(conn, 0);
		}
	}

	@Override
	public void connectionDidOpen(AsyncSocketConnection conn) {
		// Opens of stale sockets are ignored. For the primary, a pending reconnect is marked done
		// and listeners get Boolean.TRUE, whereas endSession posts null.
		if (conn != primaryConnection) {
			return;
		}
		if (reconnecting) {
			reconnecting = false;
			NetworkState.removeReconnectingState();
		}
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SERVER_CONNECTION_STATE, this, Boolean.TRUE);
	}

	@Override
	public void connectionDidFailOpening(AsyncSocketConnection conn) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "session connection failed to open");
		}
		// The failed socket is closed and retried after RECONNECT_DELAY; reconnect drops it if it
		// is not the primary.
		conn.close();
		reconnecting = false;
		reconnect(conn, RECONNECT_DELAY);
	}

	@Override
	public void connectionDidReceiveCallbackPacket(final AsyncSocketConnection conn, Packet packet) {
		// Every callback packet counts as a heartbeat. The runnable handed to EventProcessor with
		// the packet stores the primary's last stanza id and the current time, posts the state as
		// an event and sends a heartbeat notification.
		EventProcessor.runEvent(new EventProcessor.CallbackResult(packet, new Runnable() {
			public void run() {
				ConnectionState state = connectionState;
				if (state != null && conn == primaryConnection) {
					state.setLastStanzaId(conn.getLastStanzaId());
					state.setLastHearbeatTime(new Date());
					addEvent(state);
					NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SERVER_HEARTBEAT, Server.this, null);
				}
			}
		}));
	}

	@Override
	public void connectionDidWriteToChannel(AsyncSocketConnection conn, int bytesWritten) {
	}

	@Override
	public void connectionDidClose(AsyncSocketConnection conn) {
		if (Log.infoEnabled()) {
			Log.i(LOG_TAG, "connection closed, primary=" + (conn == primaryConnection));
		}
		// Retries only while the network is up; otherwise connectionGained retries later.
		// reconnect ignores sockets that are no longer primary, such as one closed by endSession.
		if (!NetworkState.isNotConnected()) {
			reconnect(conn, RECONNECT_DELAY);
		}
	}

	/* ---------------- accounts and events ---------------- */

	public void addLoggedInAccount(UserAccount account) {
		// contains uses UserAccount.equals, so a second object with the same service and username
		// is not added.
		if (!loggedInAccounts.contains(account)) {
			loggedInAccounts.add(account);
		}
	}

	/**
	 * Ends the session whenever the list is empty afterwards, including when the account was not
	 * in it.
	 */
	public void removeLoggedInAccount(UserAccount account) {
		loggedInAccounts.remove(account);
		if (loggedInAccounts.isEmpty()) {
			endSession();
		}
	}

	public void removeAllLoggedInAccounts() {
		dropAccounts(null);
	}

	/**
	 * The list is copied and cleared first. Events go straight to EventProcessor rather than
	 * through addEvent, so the accounts are not removed a second time, and endSession runs once at
	 * the end.
	 */
	private void dropAccounts(JTExceptionInfo error) {
		List<UserAccount> accounts = new ArrayList<UserAccount>(loggedInAccounts);
		loggedInAccounts.clear();
		for (UserAccount account : accounts) {
			EventProcessor.addEvent(new ConnectionEvent(account, false, error));
		}
		endSession();
	}

	public void handleDisconnect(UserAccount account, JTExceptionInfo error) {
		// Decided before removal: an account not yet in the list counts as failing during sign on.
		boolean onLogin = !loggedInAccounts.contains(account);
		List<UserAccount> accounts = new ArrayList<UserAccount>(1);
		accounts.add(account);
		removeLoggedInAccount(account);
		addEvent(new AccountsDisconnectedOnErrorEvent(accounts, error, onLogin));
	}

	public void fireAccountsLoginError(Exception e, List<UserAccount> accounts) {
		fireAccountsLoginError(new JTExceptionInfo(e), accounts);
	}

	public void fireAccountsLoginError(JTExceptionInfo error, List<UserAccount> accounts) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "login error " + error);
		}
		// Each removal may end the session once the list empties; a single event then reports all
		// these accounts as failing during sign on.
		for (UserAccount account : accounts) {
			removeLoggedInAccount(account);
		}
		addEvent(new AccountsDisconnectedOnErrorEvent(accounts, error, true));
	}

	public void fireExceptionOccured(JTExceptionInfo error) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "exception occured " + error);
		}
		NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_ASYNC_CALL_ERROR, this, error);
	}

	/**
	 * A disconnected ConnectionEvent that names an account first removes that account, which may
	 * end the session. A single BuddyIconEvent is wrapped in a one-element array before it reaches
	 * EventProcessor.
	 */
	public void addEvent(Object event) {
		if (event instanceof ConnectionEvent && !((ConnectionEvent) event).isConnected()
				&& ((ConnectionEvent) event).getAccount() != null) {
			removeLoggedInAccount(((ConnectionEvent) event).getAccount());
		}
		EventProcessor.addEvent(event instanceof BuddyIconEvent ? new BuddyIconEvent[] {(BuddyIconEvent) event} : event);
	}

	public boolean tryReloginOnInvalidResponseCode(UnexpectedResponseCodeException e) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "unexpected response code " + e.getResponseCode());
		}
		// True only if a relogin was started.
		return relogin();
	}

	public void stopOnError(Exception e) {
		if (Log.errorEnabled()) {
			Log.e(LOG_TAG, "stopping on error", e);
		}
		stopServer(new JTExceptionInfo(e));
	}

	/** ends the session here; every logged-in account goes offline (with the error, if any) */
	public void stopServer(JTExceptionInfo error) {
		dropAccounts(error);
	}

	/* ---------------- sign on / off ---------------- */

	public boolean loginAccounts(List<UserAccount> accounts, Mode mode, String statusMessage)
			throws NetworkException, UnexpectedResponseCodeException, InvalidLicenseKeyException, IOException {
		// Returns false, making no call, when the network is down or the list is empty.
		if (NetworkState.isNotConnected() || accounts.isEmpty()) {
			return false;
		}
		new MultiLoginTask(accounts, mode, statusMessage, this).run();
		return true;
	}

	public void loginAllAccounts() {
		List<UserAccount> accounts = User.getInstance().getAllUserAccounts();
		if (!accounts.isEmpty()) {
			new MultiLoginTask(accounts, Mode.MODE_OFFLINE, null, this).run();
		}
	}

	public void logoutAccount(UserAccount account) throws NetworkException, UnexpectedResponseCodeException, IOException {
		logoutAccount(account, null, null);
	}

	public void logoutAccount(UserAccount account, Runnable success, Runnable failure) {
		new LogoutTask(account, success, failure).run();
	}

	/**
	 * A null popId leaves the pop parameter out; true once the call is sent.
	 */
	public boolean logoutMSNPoP(UserAccount account, String popId) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_LOGOUT_POP, accountParams(account, "pop", popId));
		return true;
	}

	public void requestClientKey(InvocationBasedPacketHandler handler, boolean async) {
		GetLicenseKeyTask task = new GetLicenseKeyTask("get", null, null, null, null, handler, this);
		task.setRunAsync(async);
		task.run();
	}

	/* ---------------- status and account ---------------- */

	public boolean setStatusForAccounts(List<UserAccount> accounts, Mode mode, String statusMessage)
			throws NetworkException, UnexpectedResponseCodeException, IOException {
		// Accounts are numbered: for two accounts the map holds accounts=2, then account0 and
		// account1 with their keys, then mode, and msg when a message is given.
		Map<String, String> params = new HashMap<String, String>();
		params.put("accounts", String.valueOf(accounts.size()));
		for (int i = 0; i < accounts.size(); i++) {
			params.put("account" + i, accounts.get(i).getKey());
		}
		params.put("mode", Mode.convertToStringMode(mode));
		if (statusMessage != null) {
			params.put("msg", statusMessage);
		}
		// A failed reply is posted as a set-status error notification; the true result only means
		// the call was sent.
		callSessionRequired(CALL_SET_STATUS, params, new InvocationBasedPacketHandler(new Callback.OnResponse() {
			public void call(Packet response) throws Exception {
				response.assertCallResultSuccessful();
			}

			public void call(JTExceptionInfo error) {
				NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_SETSTATUS_ERROR, Server.this, error);
			}
		}, CALL_SET_STATUS), false);
		return true;
	}

	public void setAccountProperty(UserAccount account, String name, String value) throws NetworkException, UnexpectedResponseCodeException, IOException {
		// A null value leaves the value parameter out.
		callSession(CALL_SET_PROPERTY, accountParams(account, "name", name, "value", value));
	}

	public void setBuddyIconOnAccount(UserAccount account, byte[] jpeg, final ProgressCallback callback) {
		// Send failures are not thrown; they reach the callback with the exception's message.
		try {
			callSessionRequired(CALL_SET_ICON, accountParams(account, "data", Base64.toBase64String(jpeg)),
					new InvocationBasedPacketHandler(progress(callback, false, false), CALL_SET_ICON), false);
		} catch (Exception e) {
			callback.onTaskCompleted(false, e.getMessage());
		}
	}

	/** reply handler reporting to a ProgressCallback; a room reply carries the joined event */
	private Callback.OnResponse progress(final ProgressCallback callback, final boolean roomReply, final boolean errorAsException) {
		return new Callback.OnResponse() {
			public void call(Packet response) throws Exception {
				// assertCallResultSuccessful returns the reply's parser. For room replies, the
				// next tag is read as a ChatRoomEvent, posted as joined and passed on; other
				// replies report success with null data.
				XmlPullParser parser = response.assertCallResultSuccessful();
				ChatRoomEvent event = null;
				if (roomReply) {
					parser.nextTag();
					event = ParserUtils.readChatRoomEvent(parser);
					NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_CHAT_ROOM_JOINED, Server.this, event);
				}
				callback.onTaskCompleted(true, event);
			}

			public void call(JTExceptionInfo error) {
				String msg = error.getErrorMessage();
				// Failures pass the error message, or an Exception wrapping it when
				// errorAsException is set, as joinChatRoom requests.
				callback.onTaskCompleted(false, errorAsException ? new Exception(msg) : msg);
			}
		};
	}

	/* ---------------- contacts ---------------- */

	public void addContact(UserAccount account, String username, String nickname, String group) throws NetworkException, UnexpectedResponseCodeException, IOException {
		// A null nickname or group is left out of the call.
		callSession(CALL_ADD_CONTACT, accountParams(account, "contact", username, "nickname", nickname, "group", group));
	}

	public boolean removeContact(BuddyAccount buddy) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_REMOVE_CONTACT, accountParams(buddy.getUserAccount(), "contact", buddy.getUsername()));
		return true;
	}

	public boolean editContact(BuddyAccount buddy, String nickname) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_EDIT_CONTACT, accountParams(buddy.getUserAccount(), "contact", buddy.getUsername(), "nickname", nickname));
		return true;
	}

	public boolean moveContact(BuddyAccount buddy, String fromGroup, String toGroup) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_MOVE_CONTACT, accountParams(buddy.getUserAccount(), "contact", buddy.getUsername(), "fromgroup", fromGroup, "togroup", toGroup));
		return true;
	}

	public boolean setBuddyBlock(BuddyAccount buddy, boolean block) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_BLOCK_CONTACT, accountParams(buddy.getUserAccount(), "contact", buddy.getUsername(), "block", String.valueOf(block)));
		return true;
	}

	/* ---------------- chat rooms ---------------- */

	public void startChatRoom(UserAccount account, String room, String roomServer, String msg, List<BuddyAccount> invitees, ProgressCallback callback)
			throws NetworkException, UnexpectedResponseCodeException, IOException {
		// Invitees go as one comma-joined list. The reply's room event reaches both the callback
		// and the joined notification.
		callSessionRequired(CALL_START_ROOM, accountParams(account, "room", room, "server", roomServer, "msg", msg, "invitees", usernames(invitees)),
				new InvocationBasedPacketHandler(progress(callback, true, false), CALL_START_ROOM), false);
	}

	public void joinChatRoom(UserAccount account, String roomShortName, String roomServer, String password, ProgressCallback callback)
			throws NetworkException, UnexpectedResponseCodeException, IOException {
		// Works like startChatRoom, but failures reach the callback as an Exception rather than a
		// String.
		callSessionRequired(CALL_JOIN_ROOM, accountParams(account, "room", roomShortName, "server", roomServer, "password", password),
				new InvocationBasedPacketHandler(progress(callback, true, true), CALL_JOIN_ROOM), false);
	}

	public boolean leaveChatRoom(UserAccount account, String room) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_LEAVE_ROOM, accountParams(account, "room", room));
		return true;
	}

	public void inviteToChatRoom(UserAccount account, String room, String msg, List<BuddyAccount> invitees) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_INVITE_ROOM, accountParams(account, "room", room, "msg", msg, "invitees", usernames(invitees)));
	}

	public boolean acceptChatRoomInvite(final ChatRoomInvite invite) {
		try {
			// The reply moves the invite to accepted or accept-failed, and on success the joined
			// room event is also passed to addEvent.
			callSessionRequired(CALL_ACCEPT_INVITE, accountParams(invite.getUserAccount(), "room", invite.getRoomName(), "token", invite.getToken()),
					new InvocationBasedPacketHandler(progress(new ProgressCallback() {
						public void onTaskCompleted(boolean success, Object data) {
							invite.setInvitationState(success ? ChatRoomInvite.InvitationState.INVITATION_ACCEPTED
									: ChatRoomInvite.InvitationState.INVITATION_ACCEPT_FAILED);
							if (success) {
								addEvent(data);
							}
						}
					}, true, false), CALL_ACCEPT_INVITE), false);
			// Marked pending only once the call has been sent. A send failure leaves the state
			// unchanged and returns false.
			invite.setInvitationState(ChatRoomInvite.InvitationState.INVITATION_ACCEPT_PENDING);
			return true;
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "acceptChatRoomInvite", e);
			}
			return false;
		}
	}

	public boolean denyChatRoomInvite(ChatRoomInvite invite) {
		try {
			callSession(CALL_DENY_INVITE, accountParams(invite.getUserAccount(), "room", invite.getRoomName(), "token", invite.getToken()));
			return true;
		} catch (Exception e) {
			if (Log.errorEnabled()) {
				Log.e(LOG_TAG, "denyChatRoomInvite", e);
			}
			return false;
		}
	}

	/* ---------------- file transfer ---------------- */

	public void sendFileByLink(FileTransfer fileTransfer) throws NetworkException, IOException {
		// Each transfer gets its own connection to the session's host and port, using the session
		// token; without a session, sessionState throws.
		ConnectionState state = sessionState();
		SendFileTransfer sender = new SendFileTransfer(fileTransfer);
		sender.setConnection(new AsyncSocketConnection(state.getHost(), state.getPort(), state.getSessionToken(), sender));
	}

	public void acceptFileTransfer(FileTransfer fileTransfer) throws NetworkException, IOException {
		ConnectionState state = sessionState();
		new ReceiveFileTransfer(fileTransfer, state.getHost(), state.getPort(), state.getSessionToken());
	}

	public void denyFileTransfer(FileTransfer fileTransfer) throws NetworkException, UnexpectedResponseCodeException, IOException {
		callSession(CALL_DENY_FILE, accountParams(fileTransfer.getUserAccount(), "contact", fileTransfer.getBuddyUsername(),
				"transfertoken", fileTransfer.getTransferToken()));
	}

	/**
	 * Performs the same check as hasSession, but throws NetworkException so callers get a non-null
	 * state.
	 */
	private ConnectionState sessionState() throws NetworkException {
		ConnectionState state = connectionState;
		if (state == null || state.getSessionToken() == null) {
			throw new NetworkException("Not connected to Pelroria server");
		}
		return state;
	}
}
