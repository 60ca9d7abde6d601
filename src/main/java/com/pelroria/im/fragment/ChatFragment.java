/*
 * Shows one conversation: it looks up a Chat by its key, lists its messages through a
 * MessageAdapter, and keeps one of two text inputs, inline or floating bubble, in step with the
 * soft keyboard. It also starts side tasks: emailing the transcript, sending album or camera
 * pictures, voice notes and locations, with their results coming back through onActivityResult.
 * NotificationCenter callbacks feed new messages, room events, buddy mode changes, unread counts
 * and file-transfer progress into the views. Lifecycle order matters: onAttach picks the input
 * type, onCreateView finds the views, onActivityCreated builds the KeyboardDetector, onStart
 * attaches it and calls loadChat, and onResume applies orientation rules. Callers switch
 * conversations with setChatKey followed by loadChat.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.adapter.EmoticonAdapter;
import com.pelroria.im.adapter.MessageAdapter;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.controller.LocationActivity;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.Emoticon;
import com.pelroria.im.model.EmoticonPack;
import com.pelroria.im.model.Emoticons;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.model.Wallpaper;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.AlertUtils;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.FileUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.MediaStoreUtils;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.ChatInputBubbleView;
import com.pelroria.im.view.ChatInputInlineView;
import com.pelroria.im.view.ChatInputView;
import com.pelroria.im.view.ChatSwitchView;
import com.pelroria.im.view.KeyboardDetector;
import com.pelroria.im.view.MessageItem;
import com.pelroria.im.view.TitleBarChatView;
import com.pelroria.im.view.WallpaperLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance takes many roles: it receives notifications, keyboard up and down callbacks,
 * touches and keys on the message list, title-bar and chat-switch callbacks, and button clicks.
 * The hosting Activity must implement Listener, which onAttach enforces with a cast.
 */
public class ChatFragment extends PelroriaFragment implements Notifiable, KeyboardDetector.Listener, View.OnTouchListener, View.OnKeyListener,
        TitleBarChatView.Listener, ChatSwitchView.Listener, View.OnClickListener {
    
    private static final String TAG = "ChatFragment";

    /**
     * Static, so all instances share these flags and the last one to run onActivityCreated sets
     * them; pref_capitalize and pref_correct are read from Preferences there.
     */
    private static boolean pref_fulltext = false;
    private static boolean pref_correct = false;
    private static boolean pref_capitalize = false;

    // state:
    private Chat chat;
    /**
     * Identifies the shown chat through User.getChatFromKey; set by setChatKey, written by
     * onSaveInstanceState and read back in onActivityCreated after recreation.
     */
    private String chat_key;
    /**
     * Last peer mode shown in the list; an incoming buddy mode is compared against it so a status
     * item is posted only when the mode really changes.
     */
    private Mode mode;
    /**
     * Both of these are recorded from the current Configuration at the end of each successful
     * loadChat.
     */
    private boolean hardKBShown;
    private boolean portrait;
    /**
     * True while landscape has swapped a bubble user over to the inline input; orientationPortrait
     * checks it to swap back, and showBubbleInput skips saving the preference while it is set.
     */
    private boolean forcedInline;

    // listeners and services:
    private Listener listener;
    /**
     * Built in onActivityCreated, so it exists before onStart registers it as a global layout
     * listener; onStop removes it again.
     */
    private KeyboardDetector keyboardDetector;

    // views:
    private TitleBarChatView titlebar;
    private ListView chat_list;
    private FrameLayout chat_view;
    private WallpaperLayout chat_list_container;
    private View input_bubble_minimized;
    private TextView empty_view;
    /**
     * At most one of these two inputs is made visible by the show methods; each is inflated lazily
     * from its ViewStub and both are nulled in onDestroyView, because they belong to the destroyed
     * view.
     */
    private ChatInputInlineView input_inline_view;
    private ChatInputBubbleView input_bubble_view;
    private ImageView btn_camera;
    private ImageView btn_trash;
    private ImageView btn_gps;
    private ImageView btn_email;
    private ImageView btn_mic;
    /**
     * Created by the first file-transfer update that arrives while the fragment is visible, and
     * reused by later updates until a transfer reaches an end state, which sets it back to null.
     */
    ProgressDialog progressDialog;
    private ChatSwitchView chat_switch_view;

    // data:
    private MessageAdapter messageAdapter;
    /**
     * Kept from onCreateView and reused by each new MessageAdapter and by the emoticon picker
     * layout.
     */
    private LayoutInflater inflater;
    private ViewGroup topLayout;

    // input prefs:
    private String chat_input_type;

    // tmp vars:
    private Uri camera_image_uri;
    /**
     * Tap detection state: clickStart holds the down time of the current gesture, oldX and oldY
     * its start point, and clickDelta the longest tap in milliseconds.
     */
    private long clickStart;
    private long clickDelta = 200;
    private int oldX;
    private int oldY;
    /**
     * Loaded once on first use by fadeInMinimized and reused afterwards.
     */
    Animation minimizedAnimation;
    private Dialog emoticonDialog;
    /**
     * When true the emoticon picker leaves out emoticons flagged hidden; the picker's button flips
     * it.
     */
    boolean hideHiddenEmoticons = true;
    /**
     * Set in onAttach from the screen height; when false, landscape forces the inline input.
     */
    private boolean canUseInputBubbleInLandscape;

    /**
     * Implemented by the hosting Activity; closeChat is called whenever the chat cannot be shown
     * or the user leaves it.
     */
    public interface Listener {
        public void closeChat();
    }

    // Notification Center Methods:

    protected NotificationRegistration[] notificationRegistrations() {
        // Registrations that do not depend on a particular chat; message, room-event and
        // buddy-state registrations are added per chat in loadChat, and file-transfer ones per
        // transfer.
        return new NotificationRegistration[] { 
                new NotificationRegistration(Notifiable.Type.BUDDY_ICON_CHANGE, this),
                new NotificationRegistration(Notifiable.Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this)
                };
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(Log.debugEnabled()) {
            Log.d(TAG, "onHiddenChanged, hidden="+hidden);
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Dispatches on the notification type. Message and room-event items go straight to the adapter
     * on the calling thread, while unread counts and file-transfer progress touch views inside
     * runOnUiThread blocks.
     */
    public void notificationReceived(final IncomingNotification note) {
        if (note.is(Notifiable.Type.CHAT_MESSAGE_POSTED)) {
            Chat chat = (Chat) note.getSender();
            // Compared by identity, so a notification sent by any other Chat object is ignored.
            if (chat == this.chat) {
                InstantMessage message = (InstantMessage) note.getData();
                if (message != null) {
                    // An outgoing message posted while this fragment is visible also marks the
                    // chat read, so sending does not leave it counted as unread.
                    if(message.isOutgoing() && !isHidden()) {
                        chat.markChatRead();
                    }
                    postMessage(new MessageItem(message));
                }
            }
        } else if (note.is(Notifiable.Type.CHAT_ROOM_EVENT)) {
            Chat chat = (Chat) note.getSender();
            if (chat == this.chat) {
                ChatRoomEventItemDerived item = (ChatRoomEventItemDerived) note.getData();
                if (item != null) {
                    postMessage(new MessageItem(item));
                }
            }
        } else if (note.is(Notifiable.Type.BUDDY_STATE_CHANGE) || note.is(Notifiable.Type.BUDDY_ICON_CHANGE)) {
            // Runs only when the peer is a single BuddyAccount and the note carries buddy data.
            if (chat != null && chat.getPeerAccount() instanceof BuddyAccount && note.getData() != null) {
                List<BuddyAccount> buddies = note.getDataAsBuddyList();
                // The switch view is told once for each buddy in the notification that has a chat,
                // so one note can refresh it several times.
                for (BuddyAccount b : buddies) {
                	if (User.getInstance().hasChat(b))
                		chat_switch_view.buddyStateChanged();
                }
                // Picks out this chat's peer from the buddy list; a note about other buddies
                // leaves buddy null and posts nothing.
                BuddyAccount buddy = (BuddyAccount) note.getMatchingAccountFromData(chat.getPeerAccount());
                // Posts a status item with the current time only on a real change, then stores the
                // new mode, so repeated notes with the same mode add nothing.
                if (buddy != null && buddy.getMode() != mode) {
                    postMessage(new MessageItem(buddy.getMode(), System.currentTimeMillis(), buddy));
                    mode = buddy.getMode();
                }
            }
        } else if (note.is(Notifiable.Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE)) {
            // The displayed, visible chat is marked read again straight away, so its unread count
            // drops back to zero; counts for other chats are left alone.
            if (note.getData() != null && note.getData() instanceof Chat && chat != null) {
                if (chat.equals(note.getData())) {
                    if(!isHidden()) {
                        chat.markChatRead();
                    }
                }
            }
            // The title bar and switch counters are refreshed for every unread-count change,
            // whichever chat it concerns.
            PelroriaIM.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    if (titlebar != null) {
                        titlebar.updateUnreadCount();
                    }
                    if (chat_switch_view != null) {
                        chat_switch_view.unreadCountChanged();
                    }
                }
            });
        } else if (note.is(Notifiable.Type.FILE_TRANSFER_STATE_CHANGE)) {
            // Each transfer update runs on the UI thread because it may create and update a
            // dialog.
            PelroriaIM.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    FileTransfer ft = (FileTransfer) note.getSender();
                    int totalFileSize = ft.getLength();
                    int completed = ft.getCompletedLength();
                    int state = ft.getFileTransferState();
                    // The dialog is created once per run of transfers, and only while the fragment
                    // is visible and attached to an Activity.
                    if (progressDialog == null && !isHidden() &&  ChatFragment.this.getActivity() != null) {
                        progressDialog = new ProgressDialog(ChatFragment.this.getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        if (ft.isOutgoing()) {
                            progressDialog.setTitle(R.string.alert_dialog_filetransfer_title);
                        } else {
                            progressDialog.setTitle(R.string.alert_dialog_filetransfer_receive_title);
                        }
                        // set lengths in KB
                        String msg = String.format(ResourceUtils.getString(R.string.alert_dialog_filetransfer_sending), ft.getFileName(),
                                Util.formatFileLength(totalFileSize));
                        progressDialog.setMessage(msg);
                        // Both values are divided by 1024 with integer division, e.g. a
                        // 300000-byte file gives a max of 292 and 150000 completed bytes a
                        // progress of 146.
                        progressDialog.setMax(totalFileSize / 1024);
                        progressDialog.setProgress(completed / 1024);
                        progressDialog.show();
                    }
                    if (progressDialog != null) {
                        progressDialog.setProgress(completed / 1024);
                        // The dialog is cancelled once the completed count reaches the total, but
                        // the field stays set until the end-state branch below clears it.
                        if(completed >= totalFileSize) {
                            progressDialog.cancel();
                        }
                    }
                    // transfer has ended
                    if (state == 4 || state == 2 || state == 5) {
                        // For the three state codes treated as the end of a transfer, the fragment
                        // stops listening to that transfer and drops the dialog, so the next
                        // transfer gets a fresh one.
                        NotificationCenter.sharedCenter().unregisterNotification(Notifiable.Type.FILE_TRANSFER_STATE_CHANGE, ft, ChatFragment.this);
                        if (progressDialog != null) {
                            progressDialog.cancel();
                            progressDialog = null;
                        }
                    }
                    // Redraws the list so rows that show this transfer pick up its new state.
                    if (messageAdapter != null)
                        messageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public Chat getChat() {
        return chat;
    }

    public boolean hasChat() {
        return (chat != null);
    }

    // Fragment Life Cycle methods:

    public void onStart() {
        // Starting attaches the keyboard detector, creates the saved input type if none exists
        // yet, and (re)loads the chat for chat_key.
        super.onStart();
        if(Log.debugEnabled()) {
            Log.d(TAG, "onStart");
        }

        // Layout changes of the top-level view are how the detector notices the keyboard; update()
        // syncs its state before any input decision below.
        getPelroriaActivity().getTopLevelView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardDetector);
        keyboardDetector.update();
        
        // On a fresh view the bubble is made with onload true, so it starts hidden and does not
        // raise the keyboard by itself.
        if(getChatInput() == null) {
        	if("b".equals(chat_input_type)) {
        		showBubbleInput(true);
        	} else {
        		showInlineInput();
        	}
        }
        
        // Runs on every start; if chat_key no longer resolves, loadChat closes the chat through
        // the listener.
        loadChat();
    }

    public void onResume() {
        super.onResume();
        if(Log.debugEnabled()) {
            Log.d(TAG, "onResume");
        }
        // Re-syncs keyboard state, marks the chat read and refreshes the switch and wallpaper,
        // since any of these may have changed while paused.
        keyboardDetector.update();
        chatViewed();
        
        chat_switch_view.update();

        refresh();
        updateWallpaper();

        // Orientation rules are applied again because the device may have rotated while the
        // fragment was not resumed.
        if (ScreenUtils.isLandscape()) {
            orientationLandscape();
        } else {
            orientationPortrait();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(Log.debugEnabled()) {
            Log.d(TAG, "onPause");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(Log.debugEnabled()) {
            Log.d(TAG, "onStop");
        }

        // Pairs with the registration in onStart, so a stopped fragment gets no layout callbacks.
        getPelroriaActivity().getTopLevelView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardDetector);        
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment's menu callbacks below would not be called.
        setHasOptionsMenu(true);

        // Must exist before onStart, which registers it and calls update on it.
        keyboardDetector = new KeyboardDetector(getPelroriaActivity().getTopLevelView(), this);
        pref_capitalize = Preferences.autoCapitalize();
        pref_correct = Preferences.autoCorrect();
        
        // After recreation the chat is looked up again by its saved key; if it has gone, the
        // listener set in onAttach closes the chat.
        if (savedInstanceState != null) {
            chat_key = savedInstanceState.getString("chat_key");
            chat = User.getInstance().getChatFromKey(chat_key);
            if (chat == null)
                listener.closeChat();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the key is saved; the Chat itself is found again through User in onActivityCreated.
		savedInstanceState.putString("chat_key", chat_key);
	}

    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Ignores changes that arrive while the fragment is detached or not added.
        if (!isDetached() && isAdded()) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationLandscape();
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationPortrait();
            }
        }
    }

    private void orientationPortrait() {
    	// If landscape forced the inline input, this swaps the bubble back; forcedInline is still
    	// true when showBubbleInput runs, so that call does not write the preference.
    	if(forcedInline) {
    		showBubbleInput();
    		forcedInline = false;
    	} else if(getChatInput() != null) {
    		getChatInput().updateTextInput();
    	}
    }

    private void orientationLandscape() {
        // A bubble user on a short screen gets the inline input in landscape, and the flag lets
        // portrait undo it.
        if (!canUseInputBubbleInLandscape && usingInputBubble()) {
            showInlineInput();
            forcedInline = true;
        } else if(getChatInput() != null) {
            	getChatInput().updateTextInput();
        }
    }
    
    private void postMessage(final MessageItem mi) {
        // Messages arriving before loadChat has built an adapter are dropped here.
        if(messageAdapter != null) {
            messageAdapter.messagePosted(mi);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A host Activity that does not implement Listener fails at attach time with a message
        // naming this fragment.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement fragment listener for ChatFragment");
        }
        
        // Read once per instance from stored properties; with nothing stored the inline type "i"
        // is used.
        if(chat_input_type == null) {
            chat_input_type = PropertiesDataSource.getPropertyValue(PropertiesDataSource.KEY_CHAT_INPUT);
            if (chat_input_type == null) {
                chat_input_type = "i";
            }
        }
        if(Log.debugEnabled()) {
            Log.d(TAG, "canUseInputBubbleInLandscape? "+canUseInputBubbleInLandscape);
        }
        
        // Landscape bubbles are allowed only when the smaller screen height exceeds 580 as
        // converted by ScreenUtils.toPixels.
        canUseInputBubbleInLandscape = ( ScreenUtils.getMinScreenHeight() > ScreenUtils.toPixels(580) );
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // basic startup:
        inflater = layoutInflater;

        // get views:
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        topLayout = (ViewGroup) view.findViewById(R.id.layout);
        empty_view = (TextView) view.findViewById(R.id.empty);
        chat_view = (FrameLayout) view.findViewById(R.id.chat_view);
        chat_list = (ListView) view.findViewById(R.id.chat_list);
        chat_list_container = (WallpaperLayout) view.findViewById(R.id.chat_list_container);
        input_bubble_minimized = view.findViewById(R.id.input_bubble_minimized);
        chat_switch_view = (ChatSwitchView) view.findViewById(R.id.chatSwitchView);

        // setup event handlers:
        chat_list_container.setOnTouchListener(this);
        // Taps on the list and its container go to onTouch, where a short tap toggles the
        // keyboard; keys on the list go to onKey to open the bubble.
        chat_list.setOnTouchListener(this);
        chat_list.setOnKeyListener(this);
        // ALWAYS_SCROLL keeps the list pinned to the newest item as messages are added;
        // loadMoreMessages switches it off for a while.
        chat_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        
        btn_email = (ImageView) view.findViewById(R.id.btn_email);
        btn_camera = (ImageView) view.findViewById(R.id.btn_camera);
        btn_mic = (ImageView) view.findViewById(R.id.btn_mic);
        btn_gps = (ImageView) view.findViewById(R.id.btn_gps);
        btn_trash = (ImageView) view.findViewById(R.id.btn_trash);
        
        btn_email.setOnClickListener(this);
        btn_camera.setOnClickListener(this);
        btn_mic.setOnClickListener(this);
        btn_gps.setOnClickListener(this);
        btn_trash.setOnClickListener(this);
        
        // A long press on each action button shows a short toast naming the action instead of
        // running it.
        btn_email.setOnLongClickListener(new IconLongClick(getString(R.string.send_chat_email)));
        btn_camera.setOnLongClickListener(new IconLongClick(getString(R.string.send_picture)));
        btn_mic.setOnLongClickListener(new IconLongClick(getString(R.string.send_voice_note)));
        btn_gps.setOnLongClickListener(new IconLongClick(getString(R.string.send_location)));
        btn_trash.setOnLongClickListener(new IconLongClick(getString(R.string.delete_chat)));
        
        return view;
    }

    public void onDestroyView() {
    	
    	// A non-empty draft is stored on the chat so the next loadChat can put it back into the
    	// input.
    	if(chat != null && getChatInput() != null && !TextUtils.isEmpty(getChatInput().getTextInput().getText())) {
    		chat.setInputText(getChatInput().getTextInput().getText().toString());
    	}
    	
    	// The input views belong to the view being destroyed, so the references are dropped and
    	// rebuilt lazily on the next view.
    	input_bubble_view = null;
    	input_inline_view = null;
        super.onDestroyView();
    }
    
    // Feature Methods:

    public void setChatKey(String chatKey) {
        // Only records the key; call loadChat to switch the display to it.
        this.chat_key = chatKey;
    }

    /**
     * Switches to the chat named by chat_key. When another chat is showing, its draft is saved and
     * its per-chat registrations are removed first; then the new chat's draft is restored, its
     * notifications registered, a new adapter built and the keyboard set.
     */
    public void loadChat() {
        boolean hasText = false;
        
        // Reloading the same chat skips the draft-saving and unregister step.
        if( chat != null && !chat_key.equals(chat.getChatKey()) ) {
            // store unsent message
            if (!TextUtils.isEmpty(getChatInput().getTextInput().getText()))
                chat.setInputText(getChatInput().getTextInput().getText().toString());
            else
                chat.clearInputText();
            // The input is emptied so the old chat's draft does not show under the new chat.
            getChatInput().getTextInput().getText().clear();

            // Each unregister mirrors a register below, so the previous chat no longer feeds this
            // fragment.
            NotificationCenter.unregister(Notifiable.Type.CHAT_MESSAGE_POSTED, chat, this);
            if (chat.isGroupChat()) {
                NotificationCenter.unregister(Notifiable.Type.CHAT_ROOM_EVENT, chat, this);
            }
            if (chat.isP2PChat()) {
                NotificationCenter.unregister(Notifiable.Type.BUDDY_STATE_CHANGE, chat, this);
            }
        }
        
        // A key that no longer resolves, for example after deletion, closes the chat view through
        // the listener.
        chat = User.getInstance().getChatFromKey(chat_key);
        if (chat == null) {
            listener.closeChat();
        } else {
            // Done before the draft is restored, so titlebar is set for the later showHandle call.
            updateTitleBar();

            // restore unsent message
            if (chat.hasInputText()) {
                // The draft is cleared from the chat once restored, so it is not restored a second
                // time; hasText drives the keyboard choice below.
                getChatInput().getTextInput().setText(chat.getInputText());
                chat.clearInputText();
                hasText = true;
            }

            // Every chat gets message notifications; group chats also get room events and
            // peer-to-peer chats buddy state changes.
            NotificationCenter.register(Notifiable.Type.CHAT_MESSAGE_POSTED, chat, this);
            if (chat.isGroupChat()) {
                NotificationCenter.register(Notifiable.Type.CHAT_ROOM_EVENT, chat, this);
            }
            if (chat.isP2PChat()) {
                NotificationCenter.register(Notifiable.Type.BUDDY_STATE_CHANGE, chat, this);
            }

            chatViewed();

            chat_list.setDivider(null);
            chat_list.setItemsCanFocus(false);
            chat_list.setClickable(true);

            // A new adapter is built on each load, so the list always reflects the chat just
            // looked up.
            messageAdapter = new MessageAdapter(chat, inflater);
            chat_list.setAdapter(messageAdapter);

            mode = chat.getModeForDisplay();

            getChatInput().getTextInput().requestFocus();

            // Bubble keyboard rules: with a draft, show the bubble if the keyboard is up or raise
            // it otherwise; with an empty chat, raise the keyboard; otherwise lower it. The bubble
            // and its minimized view start hidden in each case.
            if (usingInputBubble()) {
                input_bubble_view.setHidden();
                input_bubble_minimized.setVisibility(View.GONE);
                if (hasText) {
                    if (keyboardDetector.isKeyboardUp()) {
                        input_bubble_view.setVisible();
                    } else {
                        showKeyboard();
                    }
                } else if (chat.getMessageCount() == 0) {
                    if (!keyboardDetector.isKeyboardUp())
                        showKeyboard();
                } else {
                    if (keyboardDetector.isKeyboardUp()) {
                        hideKeyboard();
                    }
                }
            } else {
                // Inline keyboard rules: raise the keyboard when there is a draft or the chat has
                // no messages yet, lower it otherwise.
                if (hasText || chat.getMessageCount() == 0)
                    showKeyboard();
                else
                    hideKeyboard();
            }
            
            chat_switch_view.init(chat, this);
            
            // Ads appear only in portrait; chatSwitchOpening and chatSwitchClosing hide and show
            // them the same way.
            if (AdManager.getInstance().shouldShowAds() && ScreenUtils.isPortrait()) {
                getFragmentActivity().showAd();
            }
            
            titlebar.showHandle();
            // Orientation and hardware keyboard state are snapshotted here from the current
            // configuration.
            portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            hardKBShown = (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);

            scrollToBottom();
        }
    }

    /**
     * Transcript scrolling is switched off while older messages are added, so the list does not
     * jump to the bottom, and is switched back on 500 ms later.
     */
    public void loadMoreMessages() {
        chat_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        messageAdapter.loadMoreMessages();
        getPelroriaActivity().runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                chat_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
        }, 500);

    }

    private void scrollToBottom() {
    }

    /**
     * Asks the Activity for the chat title bar and becomes its listener; titlebar stays null until
     * this first runs, hence the null checks elsewhere.
     */
    public void updateTitleBar() {
        titlebar = getFragmentActivity().showChatTitleBar();
        titlebar.setListener(this);
        if (chat != null)
            titlebar.setAccount(chat.getPeerAccount());
    }
    
    /**
     * Opening the switch also hides the bubble, the ad and the title-bar handle through
     * chatSwitchOpening.
     */
    public void showChatSwitch() {
        chat_switch_view.slideOpen();
        chatSwitchOpening();
    }
    
    public void hideChatSwitch() {
        chat_switch_view.slideClosed();
    }
    
    public boolean chatSwitchShowing() {
        return (chat_switch_view.getVisibility() == View.VISIBLE);
    }
    
    /**
     * Hides a visible bubble, the portrait ad and the title handle while the switch is open.
     */
    public void chatSwitchOpening() {
    	if (usingInputBubble()) {
	        if (!input_bubble_view.isHidden())
	            hideChatBubble();
    	}
        if (AdManager.getInstance().shouldShowAds() && ScreenUtils.isPortrait())
            getFragmentActivity().hideAd();
        
        if (titlebar != null) {
        	titlebar.hideHandle();
        }
    }
    
    /**
     * Undoes chatSwitchOpening: the ad and handle return, while the bubble returns only if it is
     * hidden, holds text and the keyboard is up.
     */
    public void chatSwitchClosing() {
        if (AdManager.getInstance().shouldShowAds() && ScreenUtils.isPortrait())
            getFragmentActivity().showAd();
        if (usingInputBubble()) { 
	        if (input_bubble_view.isHidden() && !TextUtils.isEmpty(input_bubble_view.getTextInput().getText()) && keyboardDetector.isKeyboardUp()) {
	            showChatBubble();
	        }
        }
        
        if (titlebar != null) {
        	titlebar.showHandle();
        }
    }
    
    /**
     * chat_input_type holds "b" for the bubble and "i" for the inline input; it is stored under
     * KEY_CHAT_INPUT by the show methods.
     */
    public boolean usingInputBubble() {
        return "b".equals(chat_input_type);
    }

    /**
     * Marks the chat read, stamps the current time as its last display, and refreshes the title
     * bar's unread count when attached.
     */
    private void chatViewed() {
        if (chat != null) {
        	chat.markChatRead();
            chat.setLastDisplayedInAbsoluteTime(System.currentTimeMillis());
            if (titlebar != null && (!isDetached())) {
                titlebar.updateUnreadCount();
            }
        }
    }
    
    public void leaveChat() {
        listener.closeChat();
    }
    
    public String getName() {
        return "Chat";
    }
    
    /**
     * Views are matched by equals against the five action buttons; any other view does nothing.
     */
    public void onClick(View view) {
        if (view.equals(btn_email)) {
            emailChat();
        } else if (view.equals(btn_camera)) {
            sendFileDialog();
        } else if (view.equals(btn_mic)) {
            newVoiceNote();
        } else if (view.equals(btn_gps)) {
            sendLocation();
        } else if (view.equals(btn_trash)) {
            removeChat();
        }
    }
    
    /**
     * Closes the switch and asks for confirmation; the No button only dismisses the dialog.
     */
    private void removeChat() {
        hideChatSwitch();
    
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alert_dialog_chat_delete_warn);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doRemoveChat();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
        }
        });   
        builder.show();
    }
    
    /**
     * Deletes the chat and moves to the first viewable chat in the switch's sort order, or closes
     * the chat view when none remain.
     */
    private void doRemoveChat() {
        if (chat != null)
            User.getInstance().deleteChat(chat);
        // With chat set to null, the following loadChat treats the next chat as a fresh load and
        // skips the draft-saving step.
        chat = null;

        ArrayList<Chat> allChats = User.getInstance().getViewableChats();
        if (!allChats.isEmpty()) {
            Collections.sort(allChats, chat_switch_view.chatSwitchComparator);
            setChatKey(allChats.get(0).getChatKey());
            loadChat();
        } else {
            listener.closeChat();
        }
    }

    public void refresh() {
        
    }

    /**
     * The input is trimmed first, e.g. "  hi \n" is sent as "hi"; blank input sends nothing.
     */
    public void sendMessage() {
        final String msg = getChatInput().getTextInput().getText().toString().trim();
        sendMessage(msg);
    }
    
    /**
     * Sending is posted to the app handler and runs after this call returns; empty text is dropped
     * here.
     */
    public void sendMessage(final String msg) {
        if(!TextUtils.isEmpty(msg)) {
            PelroriaIM.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    doSendMessage(msg);
                }
            });
        }
    }
    
    /**
     * The old message's text is sent again as a new message.
     */
    public void resendMessage(final InstantMessage msg) {
        sendMessage((String) msg.getText());
    }
    
    /**
     * Sends through the chat, catching any exception and showing an error; the input is cleared
     * whether or not sending worked.
     */
    private void doSendMessage(String msg) {
        boolean result = false;
        try {
            result = chat.generateMessage(msg);
        } catch (Exception e) {
            if (Log.errorEnabled()) Log.e(TAG, "Unable to Send Message chat " + chat, e);
            getPelroriaActivity().getMessageView().showError("Sorry, there was a problem sending this message.");
        }

        // The sent-message alert plays only when generateMessage reports success.
        if (result)
            AlertUtils.sentMessageAlert();
        clearInput();
        // In landscape, when FacebookUtils.isHardKeyboardShown is false, the soft keyboard is
        // toggled after sending.
        if (!ScreenUtils.isPortrait() && !FacebookUtils.isHardKeyboardShown())
            getFragmentActivity().toggleKeyboard();
        
        scrollToBottom();
    }
        
    /**
     * getChatInput can return null when the fragment has no view, so the input is left alone then.
     */
    public void clearInput() {
        if(getChatInput() != null) {
            getChatInput().clearTextInput();
        }
    }
    
    /**
     * Inserts at the cursor unless atEnd is set or there is no selection (start below zero); e.g.
     * "hello" with the cursor at 2 and ":)" gives "he:)llo". If the insert throws, the text is
     * appended instead.
     */
    public void insertText(String text, boolean atEnd) {
        if(getChatInput() != null) {
            if(!atEnd && getChatInput().getTextInput().getSelectionStart() >= 0) {
                try {
                    getChatInput().getTextInput().getText().insert(getChatInput().getTextInput().getSelectionStart(), text);
                } catch (Exception e) {
                    getChatInput().getTextInput().getText().append(text);
                }
            } else {
                getChatInput().getTextInput().getText().append(text);
            }
        }
    }

    /**
     * Switches to the inline input and stores that choice. Without a view the chat is closed
     * instead; otherwise the inline view is inflated or shown and the bubble's text and selection
     * move across to it.
     */
    public void showInlineInput() {

        if(getView() == null) {
            listener.closeChat();
            return;
        }

        chat_input_type = "i";
        PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_CHAT_INPUT, chat_input_type);
        
        // The stub is inflated the first time; after that the stub is gone from the layout and the
        // inflated view is found by its id.
        if (input_inline_view == null) {
            if(getView().findViewById(R.id.input_inline_stub) != null) {
                input_inline_view = (ChatInputInlineView) ((ViewStub) getView().findViewById(R.id.input_inline_stub)).inflate();
            } else {
                input_inline_view = (ChatInputInlineView) getView().findViewById(R.id.input_inline);
            }
        } else {
            input_inline_view.setVisibility(View.VISIBLE);
        }
        
        // The bubble is faded out first, then its text and selection are copied into the inline
        // input and the bubble is cleared and removed from layout.
        if (input_bubble_view != null) {
            hideChatBubble();
            Editable text = input_bubble_view.getTextInput().getText();
            if (text != null) {
                input_inline_view.getTextInput().setText(text);
                if (input_bubble_view.getTextInput().getSelectionStart() >= 0)
                    input_inline_view.getTextInput().setSelection(input_bubble_view.getTextInput().getSelectionStart(), input_bubble_view.getTextInput().getSelectionEnd());
                input_bubble_view.clearTextInput();
            }
            input_bubble_view.setVisibility(View.GONE);
        }
        chat_input_type = "i";
        updateMinimizedButton();
        input_inline_view.requestFocus();
        input_inline_view.updateTextInput();
    }

    /**
     * A user-driven switch to the bubble, which raises the keyboard.
     */
    public void showBubbleInput() {
        showBubbleInput(false);
    }

    /**
     * Switches to the bubble, moving any inline text and selection into it. With onload true the
     * bubble is left hidden and the keyboard is not raised.
     */
    public void showBubbleInput(boolean onload) {

        if(getView() == null) {
            listener.closeChat();
            return;
        }

        // While forcedInline is set the preference is not written, so a temporary portrait restore
        // leaves the stored choice alone.
        chat_input_type = "b";
        if(!forcedInline) {
            PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_CHAT_INPUT, chat_input_type);
        }
        forcedInline = false;

        if (input_bubble_view == null) {
            if(getView().findViewById(R.id.input_bubble_stub) != null) {
                input_bubble_view = (ChatInputBubbleView) ((ViewStub) getView().findViewById(R.id.input_bubble_stub)).inflate();
            } else {
                input_bubble_view = (ChatInputBubbleView) getView().findViewById(R.id.input_bubble);
            }
        } else {
            input_bubble_view.setVisibility(View.VISIBLE);
        }

        if (input_inline_view != null) {
            Editable text = input_inline_view.getTextInput().getText();
            if (text != null) {
                input_bubble_view.getTextInput().setText(text);
                if (input_inline_view.getTextInput().getSelectionStart() >= 0)
                    input_bubble_view.getTextInput().setSelection(input_inline_view.getTextInput().getSelectionStart(),
                            input_inline_view.getTextInput().getSelectionEnd());
                input_inline_view.clearTextInput();
            }
            input_inline_view.setVisibility(View.GONE);
        }
        updateMinimizedButton();
        // onload comes from onStart, where the keyboard decision is left to loadChat.
        if(!onload) {
            showKeyboard();
        } else {
            input_bubble_view.setHidden();
        }
        input_bubble_view.requestFocus();
        input_bubble_view.updateTextInput();
    }

    /**
     * Returns the input for the current type, creating it on first use; that may save the
     * preference, and with no view it closes the chat and returns null.
     */
    public ChatInputView getChatInput() {
        ChatInputView chatInput;
        if ("b".equals(chat_input_type)) {
            if (input_bubble_view == null) {
                showBubbleInput(false);
            }
            chatInput = input_bubble_view;
        } else {
            if (input_inline_view == null) {
                showInlineInput();
            }
            chatInput = input_inline_view;
        }
        return chatInput;
    }

    /**
     * Bubble mode gives the minimized view a click that shows the bubble and closes an open
     * switch; inline mode hides that view and removes the click.
     */
    public void updateMinimizedButton() {
        if (usingInputBubble()) {
            input_bubble_minimized.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    showChatBubble();
                    if (chatSwitchShowing())
                        chat_switch_view.slideClosed();
                }
            });
        } else {
            input_bubble_minimized.setVisibility(View.GONE);
            input_bubble_minimized.setOnClickListener(null);
        }
    }

    /**
     * In bubble mode the bubble follows the draft when the keyboard appears: shown if text is
     * waiting, hidden if empty and visible.
     */
    public void onKeyboardUp() {
        boolean hasText = !TextUtils.isEmpty(getChatInput().getTextInput().getText());
        if (usingInputBubble()) {
            if (hasText && input_bubble_view.isHidden()) {
                showChatBubble();
            } else if (!hasText && input_bubble_view.isVisible()) {
                hideChatBubble();
            }
        }
    }

    /**
     * When the keyboard goes down, a visible bubble is hidden.
     */
    public void onKeyboardDown() {
        if (usingInputBubble()) {
            if (getChatInput().isVisible()) {
                hideChatBubble();
            }
        }
    }

    /**
     * Guarded by the detector because the Activity only toggles; without the check a call with the
     * keyboard already up would close it.
     */
    public void showKeyboard() {
        if (!keyboardDetector.isKeyboardUp())
            getFragmentActivity().toggleKeyboard();
    }
    
    /**
     * Same guard as showKeyboard, so a call with the keyboard already down does not open it.
     */
    public void hideKeyboard() {
        if (keyboardDetector.isKeyboardUp())
            getFragmentActivity().toggleKeyboard();
    }

    /**
     * Applies the current wallpaper to the list container.
     */
    public void updateWallpaper() {
        Wallpaper wallpaper = Wallpaper.getCurrentWallpaper();
        chat_list_container.updateWallpaper(wallpaper);
    }
    
    /**
     * Treats a short, still touch as a tap and toggles the keyboard for it. Returns true only for
     * a tap, so scrolls and other gestures reach the list.
     */
    public boolean onTouch(View view, MotionEvent event) {
        // catch random ArrayIndexOutOfBounds inside framework
        try {
            // handled is true, so a tap returns true; every other path ends with false.
            boolean handled = true;
            boolean isClick = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldX = (int) event.getX();
                oldY = (int) event.getY();
                clickStart = event.getDownTime();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: down at (100,200) at time 1000 and up at (104,207) at time 1150 moves
                // under 10 px on each axis and lasts 150 ms, under clickDelta's 200, so it counts
                // as a tap.
                if(isWithinAllowableClickPositionRange(event) && isWithinAllowableClickTimeRange(event)) {
                    isClick = true;
                } else {
                    isClick = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Moving 10 px or more on either axis cancels the tap; clearClick zeroes
                // clickStart so the later up no longer matches its down time.
                if (!isWithinAllowableClickPositionRange(event)) {
                    clearClick();
                }
            } else {
                clearClick();
            }
    
            // The tap is handled here only on ACTION_UP, after the checks above.
            if(isClick) {
                toggleKeyboard();
                return handled;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            if(Log.errorEnabled()) Log.e(TAG,e.getMessage());
        }
        return false;
    }
    
    /**
     * Always consumes the back key and closes the chat through the listener.
     */
    public boolean backKeyPressed() {
        listener.closeChat();
        return true;
    }

    /**
     * Only bubble mode handles keys: a typing key pressed while the bubble is not visible
     * schedules the bubble to show, and the event is then sent to the text input so the key still
     * lands in the text.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled;
        if (!usingInputBubble()) {
        	handled = false;
        } else {
	        ChatInputBubbleView bubbleView = (ChatInputBubbleView) getChatInput();
	        boolean showChatBubble = false;
	        // since this is both trying to open the bubble if hidden and not interfere with hotkeys,
	        // we will need to check for characters..
	        // for now, just exclude key codes
	        if (event.getAction() == KeyEvent.ACTION_DOWN && !bubbleView.isVisible()) {
	            // Listed keys are navigation, media and system keys that should not open the
	            // bubble; any other key on key-down does.
	            switch (keyCode) {
	                case KeyEvent.KEYCODE_UNKNOWN:
	                case KeyEvent.KEYCODE_SOFT_LEFT:
	                case KeyEvent.KEYCODE_SOFT_RIGHT:
	                case KeyEvent.KEYCODE_HOME:
	                case KeyEvent.KEYCODE_CALL:
	                case KeyEvent.KEYCODE_ENDCALL:
	                case KeyEvent.KEYCODE_DPAD_UP:
	                case KeyEvent.KEYCODE_DPAD_DOWN:
	                case KeyEvent.KEYCODE_DPAD_LEFT:
	                case KeyEvent.KEYCODE_DPAD_RIGHT:
	                case KeyEvent.KEYCODE_DPAD_CENTER:
	                case KeyEvent.KEYCODE_VOLUME_UP:
	                case KeyEvent.KEYCODE_VOLUME_DOWN:
	                case KeyEvent.KEYCODE_POWER:
	                case KeyEvent.KEYCODE_CAMERA:
	                case KeyEvent.KEYCODE_EXPLORER:
	                case KeyEvent.KEYCODE_GRAVE:
	                case KeyEvent.KEYCODE_HEADSETHOOK:
	                case KeyEvent.KEYCODE_FOCUS:
	                case KeyEvent.KEYCODE_MENU:
	                case KeyEvent.KEYCODE_NOTIFICATION:
	                case KeyEvent.KEYCODE_SEARCH:
	                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	                case KeyEvent.KEYCODE_MEDIA_STOP:
	                case KeyEvent.KEYCODE_MEDIA_NEXT:
	                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	                case KeyEvent.KEYCODE_MEDIA_REWIND:
	                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	                case KeyEvent.KEYCODE_MUTE:
	                    break;
	                default:
	                    showChatBubble = true;
	                    break;
	            }
	        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE && !TextUtils.isEmpty(event.getCharacters())) {
	            // ACTION_MULTIPLE events that carry characters also open the bubble.
	            showChatBubble = true;
	        }
	        // Showing is posted to the handler and runs after this key has been dispatched.
	        if (showChatBubble) {
	            PelroriaIM.getInstance().getHandler().post(new Runnable() {
	                public void run() {
	                	Log.w("-- onKey, showChatBubble");
	                    showChatBubble();
	                }
	            });
	        }
	        // The key goes to the bubble's text input whether or not the bubble is shown, and its
	        // result becomes the return value.
	        handled = event.dispatch(getChatInput().getTextInput());
        }
        return handled;
    }

    /**
     * Calls getChatInput, which may create the input as a side effect.
     */
    public boolean chatInputIsBubble() {
        return (getChatInput() != null && getChatInput() instanceof ChatInputBubbleView);
    }

    /**
     * Closes an open switch, fades the bubble in (told whether the minimized view was visible and
     * whether the keyboard is up), then hides the minimized view.
     */
    public void showChatBubble() {
        if (chatInputIsBubble()) {
            ChatInputBubbleView bubbleInput = (ChatInputBubbleView) getChatInput();
            if (chatSwitchShowing())
                hideChatSwitch();
            bubbleInput.fadeIn((input_bubble_minimized.getVisibility() == View.VISIBLE),
            		keyboardDetector.isKeyboardUp());
            input_bubble_minimized.setVisibility(View.GONE);
        }
    }
    
    public void hideChatBubble() {
        if (chatInputIsBubble()) {
            ChatInputBubbleView bubbleInput = (ChatInputBubbleView) getChatInput();
            // The minimized view is shown only when the bubble still holds text and the keyboard
            // is up; otherwise it is hidden.
            boolean showMin = (!TextUtils.isEmpty(bubbleInput.getTextInput().getText()) && keyboardDetector.isKeyboardUp());
            bubbleInput.fadeOut(showMin);
            if (showMin) {
                fadeInMinimized();
            } else {
                input_bubble_minimized.setVisibility(View.GONE);
            }
        	// Focus goes to the list after 200 ms and back to the text input after 300 ms; the two
        	// delays set that order.
        	PelroriaIM.getInstance().runOnUiThread(new Runnable(){
        		public void run() {
                    if(chat_list != null) {
                    	chat_list.requestFocus();
                    }
        		}
            }, 200);
            // Checks the view again because the fragment may lose its view before this runs.
            PelroriaIM.getInstance().runOnUiThread(new Runnable(){
        		public void run() {
        			if(getView() != null && getChatInput() != null) {
        				getChatInput().getTextInput().requestFocus();
        			}
        		}
            }, 300);
        }
    }
    
    /**
     * Sets the minimized view visible and plays its fade-in animation.
     */
    private void fadeInMinimized() {
        // create the animation only once
        if (minimizedAnimation == null) {
            // Loaded from the Activity context.
            minimizedAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.chatminimized_in);
        }
        // start the animation
        input_bubble_minimized.setAnimation(minimizedAnimation);
        input_bubble_minimized.setVisibility(View.VISIBLE);
        input_bubble_minimized.startAnimation(minimizedAnimation);
    }

    private void clearClick() {
        clickStart = 0;
        oldX = 0;
        oldY = 0;
    }

    /**
     * Distance is measured from the down point stored in oldX and oldY; a move of exactly 10 px
     * already fails.
     */
    private boolean isWithinAllowableClickPositionRange(MotionEvent event) {
        return (Math.abs(event.getX() - oldX) < 10 && Math.abs(event.getY() - oldY) < 10);
    }

    /**
     * Both conditions are needed: the event must belong to the same gesture as the stored down and
     * last under clickDelta.
     */
    private boolean isWithinAllowableClickTimeRange(MotionEvent event) {
        return (event.getDownTime() == clickStart && event.getEventTime() - event.getDownTime() < clickDelta);
    }

    /**
     * Handles a tap on the list. An open switch is closed and nothing else happens; with the
     * keyboard up the bubble is hidden if visible, otherwise the keyboard is lowered; with it down
     * the keyboard is raised and the input focused.
     */
    public void toggleKeyboard() {
        
        // Closing the switch takes priority, so a tap with the switch open leaves the keyboard
        // alone.
        if (chatSwitchShowing()) {
            chat_switch_view.slideClosed();
        } else if (keyboardDetector.isKeyboardUp()) {
            if (usingInputBubble()) {
                if (!getChatInput().isVisible()) {
                    hideKeyboard();
                    input_bubble_minimized.setVisibility(View.GONE);
                } else
                    hideChatBubble();
            } else {
                hideKeyboard();
            }
        } else {
            showKeyboard();
            getChatInput().requestFocus();
        }
    }

    /**
     * Shows a four-column emoticon grid; picking one inserts its text for this chat's service at
     * the cursor and dismisses the dialog. The show-all button is hidden in single-service builds.
     */
    public void launchEmoticonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setMessage(null);
        View alertView = inflater.inflate(R.layout.view_emoticon_picker, null, false);
        builder.setView(alertView);
        final GridView grid = (GridView) alertView.findViewById(android.R.id.list);
        grid.setAdapter(new EmoticonAdapter(getActivity(), getEmoticons()));
        final Button button = (Button) alertView.findViewById(R.id.button);
        if(PelroriaIM.isSingleServiceApp()) {
            button.setVisibility(View.GONE);
        } else {
            // The label names what pressing will do next: show all when hidden ones are filtered,
            // or show this service's set otherwise.
            button.setText(hideHiddenEmoticons ? ResourceUtils.getString(R.string.label_showAll) : String.format(ResourceUtils.getString(R.string.format_show_emoticons), Service.displayName(chat.getService())));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    hideHiddenEmoticons = !hideHiddenEmoticons;
                    grid.setAdapter(new EmoticonAdapter(getActivity(), getEmoticons()));
                    String s = hideHiddenEmoticons ? ResourceUtils.getString(R.string.label_showAll) : String.format(ResourceUtils.getString(R.string.format_show_emoticons), Service.displayName(chat.getService()));
                    button.setText(s);
                }
            });
        }
        // Items fill four columns.
        grid.setNumColumns(4);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);
                // The service-specific text form is inserted at the cursor, not appended.
                insertText(emoticon.getDefaultTextRepresentation(chat.getService()), false);
                emoticonDialog.dismiss();
            }
        });
        // Kept so the item click above can dismiss it; it is assigned when the dialog is shown,
        // before any item can be clicked.
        emoticonDialog = builder.show();
    }
    
    /**
     * Copies the service's emoticon pack into a list, leaving out hidden ones while
     * hideHiddenEmoticons is true.
     */
    private List<Emoticon> getEmoticons() {
        String service;
        // With no chat the pack is looked up with an empty service name.
        if (chat == null)
            service = "";
        else
            service = chat.getService();
        List<Emoticon> emoticons = new ArrayList<Emoticon>();
        EmoticonPack pack = Emoticons.getEmoticonPack(service);
        Emoticon[] emArray = pack.getEmoticonsArray();
        Emoticon emoticon;
        for (int i = 0; i < emArray.length; i++) {
            emoticon = emArray[i];
            // Keeps an emoticon when filtering is off or it is not hidden.
            if (!hideHiddenEmoticons || !emoticon.isHidden())
                emoticons.add(emoticon);
        }
        return emoticons;
    }

    /**
     * The camera result is checked first and handled only on RESULT_OK; any other failed result
     * goes straight to super. Successful results are dispatched by request code, and super is
     * called after them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(Log.debugEnabled()) {
            Log.d(TAG, "On ActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        }

        // camera
        if ((requestCode == 106) && (resultCode == Activity.RESULT_OK)) {
            // camera_image_uri was set by launchCamera before the camera started; a failure here
            // shows an error instead of throwing.
            try {
                FileTransfer transfer = chat.sendFile(camera_image_uri);
                NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.FILE_TRANSFER_STATE_CHANGE, transfer, this);
            } catch (Exception io) {
                if (Log.errorEnabled()) Log.e(TAG, "IOException trying to send file from camera... ", io);
                getFragmentActivity().getMessageView().showError("Sorry, there was an error sending this picture.");
            }
        } else {
            // A cancelled or failed camera result falls through to the else branch below and
            // reaches super there.
            if (resultCode != Activity.RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, intent);
            } else {
                // album
                if (requestCode == 103) {
                    // The picked image URI comes from the returned intent; the transfer is
                    // registered so progress reaches notificationReceived.
                    try {
                        Uri fileUri = intent.getData();
                        FileTransfer transfer = chat.sendFile(fileUri);
                        NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.FILE_TRANSFER_STATE_CHANGE, transfer, this);
                    } catch (Exception e) {
                        if (Log.errorEnabled()) Log.e(TAG, "IOException trying to send file from album.. ", e);
                        getPelroriaActivity().getMessageView().showError(getString(R.string.alert_dialog_filetransfer_error));
                    }
                }
                // voice note
                if (requestCode == 104) {
                    // File name, size (0 if missing) and MIME type come back from
                    // VoiceNoteDialogFragment's result.
                    String voiceNoteFile = intent.getStringExtra("VOICE_NOTE_FILE");
                    int voiceNoteSize = intent.getIntExtra("VOICE_NOTE_SIZE", 0);
                    String voiceNoteMime = intent.getStringExtra("VOICE_NOTE_MIME");
                    sendVoiceNote(voiceNoteFile, voiceNoteSize, voiceNoteMime);
                }
                // email
                if (requestCode == 105) {
                    // Deletes the temporary transcript file that emailChat wrote, using the path
                    // it passed back under TEMP_FILE; errors are only logged.
                    try {
                        String tempFile = intent.getExtras().getString("TEMP_FILE");
                        if (Log.infoEnabled()) Log.i(TAG, "email chat log successful and intent is :" + intent + ", tempfile: "+tempFile);
                        
                        if (tempFile!= null) {
                            File t = new File(tempFile);
                            boolean deleted = false;
                            
                            if (t.exists())
                                deleted = t.delete();
                            
                            if (Log.infoEnabled()) Log.i(TAG, "temp file: "+t+", deleted="+deleted);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "error deleting temp file ", ex);
                    }
                }
                // location
                if (requestCode == 107) {
                    // The coordinates returned by LocationActivity are sent as a text message with
                    // a map link, through the same path as typed text.
                    double lat = intent.getExtras().getDouble("LAT");
                    double lng = intent.getExtras().getDouble("LNG");
                    String msg = "My Location:\nhttp://maps.google.com/maps?q="+lat+"%2C"+lng;
                    sendMessage(msg);
                }
                // Runs for each successful result handled above.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /*
     * EMAIL CHAT
     */

    private void emailChat() {
        // Emails the transcript: it is written to a temporary file on external storage and
        // attached, with the file's path passed under TEMP_FILE for cleanup in onActivityResult.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, chat.getChatHeadingAsText());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
        
        // Returns null when no temporary file can be created, which leads to the inline-text
        // fallback below.
        File file = FileUtils.createTempFileOnExternalStorage("chat_temp.txt");
        Uri chatUri = null;
        if (file != null) {
            try {
                FileWriter fWriter = new FileWriter(file, false);
                BufferedWriter buffWriter = new BufferedWriter(fWriter);
                String chatBody = chat.getChatBodyAsText();
                buffWriter.write(chatBody);
                buffWriter.flush();
                buffWriter.close();
                chatUri = Uri.fromFile(file);
            } catch (IOException io) {
                if (Log.errorEnabled()) Log.e(TAG, "emailChat: writing chat to file", io);
            }
        }
        
        // chatUri is set only when the file was fully written; otherwise the transcript is sent as
        // plain body text.
        if (chatUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, chatUri);
            intent.putExtra("TEMP_FILE", file.getAbsolutePath());
        } else
            intent.putExtra(android.content.Intent.EXTRA_TEXT, chat.getChatBodyAsText());
        
        // Request code 105 brings the result back to onActivityResult, which deletes the temporary
        // file.
        startActivityForResult(Intent.createChooser(intent, "Email Chat"), 105);
    }

    /*
     * SEND MEDIA 
     */

    private void sendFileDialog() {

        // Offers album or camera; the index passed to onClick matches the order of items.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(ResourceUtils.getString(R.string.alert_dialog_chat_send_file));
        String[] items = { ResourceUtils.getString(R.string.alert_dialog_chat_send_album),
                ResourceUtils.getString(R.string.alert_dialog_chat_send_camera) };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // 0 is the album entry and 1 the camera entry, as placed in items.
                switch (i) {
                case 0:
                    launchAlbum();
                    break;
                case 1:
                    launchCamera();
                    break;
                default:
                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the system image picker; the chosen URI comes back under request code 103.
     */
    private void launchAlbum() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 103);
    }

    /**
     * Checks that a camera is present and storage is writable before starting the capture, showing
     * a matching error otherwise.
     */
    private void launchCamera() {
        if (!MediaStoreUtils.canTakePicture(getActivity())) {
            MediaStoreUtils.showNotCameraError(getFragmentActivity());
        } else if (!MediaStoreUtils.checkCanWrite()) {
            MediaStoreUtils.showNotWritableError(getFragmentActivity());
        } else {
            // Kept in a field because the camera result carries no URI; onActivityResult reads it
            // for request 106.
            camera_image_uri = MediaStoreUtils.getTakePictureUri();
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_image_uri);
            startActivityForResult(intent, 106);
        }
    }

    /*
     * SEND LOCATION
     */
    
    private void sendLocation() {
        // Reflection probes the class path; if this class is missing the feature is reported as
        // unavailable and nothing starts.
        try {
            @SuppressWarnings("unused")
            Class<?> networkClass = Class.forName("android.net.NetworkConnectivityListener");
        } catch (ClassNotFoundException e) {
            getPelroriaActivity().getMessageView().showError(getString(R.string.alert_no_feature_msg));
            return;
        }

        // Needs the location system feature; without it the same unavailable-feature error is
        // shown.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
        
            // The map activity class is probed the same way, with a different message if it is
            // absent.
            try {
                @SuppressWarnings("unused")
                Class<?> mapClass = Class.forName("com.google.android.maps.MapActivity");
            } catch (ClassNotFoundException e) {
                PelroriaIM.getInstance().showMessage("Sorry, your device does not support this feature.");
                return;
            }
        
            // The switch and keyboard are closed before the location screen opens; its result
            // returns under request code 107.
            hideChatSwitch();
            hideKeyboard();
            Intent i = new Intent(getActivity(), LocationActivity.class);
            startActivityForResult(i, 107);
        } else {
            getPelroriaActivity().getMessageView().showError(getString(R.string.alert_no_feature_msg));
        }
    }
    
    /**
     * Needs a microphone feature; otherwise an error is shown.
     */
    private void newVoiceNote() {
        
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            hideChatSwitch();
            // Clears the data URI on the host Activity's intent before the dialog opens.
            getActivity().getIntent().setData(null);
            VoiceNoteDialogFragment vnf = new VoiceNoteDialogFragment();
            // Setting this fragment as target with code 104 sends the dialog's result to
            // onActivityResult.
            vnf.setTargetFragment(this, 104);
            vnf.show(getFragmentManager(), "voice_note_dialog");
        } else {
            getPelroriaActivity().getMessageView().showError(getString(R.string.alert_no_feature_msg));
        }
    }

    /**
     * Sends the recorded voice note and registers for its transfer progress; failures show an
     * error.
     */
    private void sendVoiceNote(String voiceNoteFile, int voiceNoteSize, String voiceNoteMime) {
        try {
            File fileDir = getActivity().getFilesDir();
            File ftDir = new File(fileDir, "ft");
            // The recording is expected under an "ft" folder in the app's private files directory,
            // by the name returned from the dialog.
            File file = new File(ftDir, voiceNoteFile);
            FileTransfer transfer = chat.sendFile(file, voiceNoteFile, voiceNoteSize, voiceNoteMime);
            NotificationCenter.sharedCenter().registerNotification(Notifiable.Type.FILE_TRANSFER_STATE_CHANGE, transfer, this);
        } catch (Exception e) {
            if (Log.errorEnabled()) Log.e(TAG, "unable to send voicenote", e);
            getPelroriaActivity().getMessageView().showError(getString(R.string.alert_dialog_voicenote_error));
        }
    }
    
    /*
     * MENUS
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds the chat menu items to the menu.
        inflater.inflate(R.menu.menu_chat, menu);
        super.onCreateOptionsMenu(null, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.emoticons);
        if(item != null) {
            if(chat == null) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The emoticons item opens the picker; every other item goes to super.
        boolean handled;
        int itemId = item.getItemId();
        if (itemId == R.id.emoticons) {
            launchEmoticonDialog();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Long-click handler for the action buttons: shows its stored label as a short toast.
     */
    class IconLongClick implements View.OnLongClickListener {
        String msg;
        
        public IconLongClick(String message) {
            msg = message;
        }
        
        @Override
        public boolean onLongClick(View view) {
            Toast toast = Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
            // Returning true consumes the long press.
            return true;
        }   
    }
}
