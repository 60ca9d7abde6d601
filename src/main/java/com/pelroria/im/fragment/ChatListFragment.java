/*
 * Shows the user's chats and pending group-chat invitations in a list, with a button bar for new
 * chat, new group chat and delete-all, and hands navigation to the hosting activity through the
 * Listener interface. Taps and long-presses open MenuDialogFragment choices whose results come
 * back through onActivityResult, keyed by request codes between 108 and 115. The chat a menu was
 * opened for is held in menu_chat until that result is handled. Subscribed notifications trigger
 * refresh, which reloads the adapter and recomputes button visibility on the UI thread, while
 * joining, rejoining and leaving group chats go through Server with callbacks that queue events to
 * EventProcessor or show errors.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.adapter.ChatListAdapter;
import com.pelroria.im.model.PelroriaChat;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.Chat;
import com.pelroria.im.model.ChatRoomEvent;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.server.EventProcessor;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;
import com.pelroria.im.view.ButtonBarView;

import java.util.ArrayList;
import java.util.List;

public class ChatListFragment extends PelroriaListFragment implements Notifiable, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Must be implemented by the host activity; onAttach casts the activity to it and throws if that
   * fails, so every listener call below assumes a non-null implementation.
   */
  public static interface Listener {
    public void showEmptyChatRight();

    public void showChat(Chat chat);

    /**
     * The flag pairs used here are (false, false) for a plain chat, (false, true) for a text
     * message and (true, false) for a new group chat.
     */
    public void showNewChatFragment(boolean group_chat, boolean text_message);

    public void showGroupChatInfo(GroupChat chat);

    public void showBuddyInfo(BuddyAccount buddy);
  }

  private LayoutInflater inflater;
  private ListView listView;
  private TextView emptyView;
  private Listener listener;

  private ChatListAdapter listAdapter;
  private ButtonBarView button_bar;
  private ImageView button_new_chat;
  private ImageView button_new_group_chat;
  private ImageView button_delete;

  @Override
  protected NotificationRegistration[] notificationRegistrations() {
    // All four types are delivered to notificationReceived, which decides whether a refresh is
    // needed.
    return new NotificationRegistration[] { new NotificationRegistration(Type.BUDDY_ICON_CHANGE, this), new NotificationRegistration(Type.BUDDY_STATE_CHANGE, this),
        new NotificationRegistration(Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this), new NotificationRegistration(Type.NOTIFICATION_CHAT_COUNT_CHANGE, this), };
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    if (Log.debugEnabled()) {
      Log.d("ChatListFragment", "onHiddenChanged, hidden=" + hidden);
    }
    super.onHiddenChanged(hidden);
  }

  @Override
  public String getName() {
    return "ChatList";
  }

  @Override
  public void notificationReceived(IncomingNotification note) {
    // Buddy icon or state changes whose data is a BuddyAccount are ignored when that buddy has no
    // chat, since the list would not change; every other notification, including these types with
    // other data, falls through to refresh.
    if ((note.isTypeAndDataIsBuddyAccount(Type.BUDDY_ICON_CHANGE)) || note.isTypeAndDataIsBuddyAccount(Type.BUDDY_STATE_CHANGE)) {
      BuddyAccount buddy = (BuddyAccount) note.getData();
      if (User.getInstance().hasChat(buddy) == false) {
        return;
      }
    }
    refresh();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (Log.debugEnabled()) {
      Log.d("ChatListFragment", "onResume");
    }
    // Reloads the list every time the fragment resumes, picking up whatever changed while it was
    // paused.
    refresh();
  }

  @Override
  public void onPause() {
    super.onPause();

    if (Log.debugEnabled()) {
      Log.d("ChatListFragment", "onPause");
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Binding the listener here means a host that does not implement Listener fails at attach
      // time rather than on the first tap.
      listener = (Listener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement fragment listener for ChatListFragment");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
    // Kept for the ChatListAdapter, which is only created later in onActivityCreated.
    this.inflater = inf;

    View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
    listView = (ListView) view.findViewById(android.R.id.list);

    emptyView = (TextView) view.findViewById(android.R.id.empty);

    button_bar = (ButtonBarView) view.findViewById(R.id.button_bar);
    // Buttons are added in the order group chat, new chat, delete; they start without
    // login-dependent labels until updateBar runs on the first refresh.
    button_new_group_chat = new ImageView(view.getContext());
    button_new_group_chat.setImageResource(R.drawable.a_group_chat);
    button_bar.addButton(button_new_group_chat, this.getString(R.string.new_group_chat));

    button_new_chat = new ImageView(view.getContext());
    button_new_chat.setImageResource(R.drawable.a_chat);
    button_bar.addButton(button_new_chat, this.getString(R.string.new_chat));

    button_delete = new ImageView(view.getContext());
    button_delete.setImageResource(R.drawable.a_delete);
    button_bar.addButton(button_delete, this.getString(R.string.delete_all_chats));

    button_new_group_chat.setOnClickListener(this);
    button_new_chat.setOnClickListener(this);
    button_delete.setOnClickListener(this);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);
    // Click listeners are attached here, after the view exists, because getListView needs the view
    // created in onCreateView.
    getListView().setOnItemClickListener(this);
    getListView().setOnItemLongClickListener(this);

    // Until this line runs listAdapter is null, so refresh calls that arrive earlier do nothing.
    listAdapter = new ChatListAdapter(inflater);
    getListView().setAdapter(listAdapter);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // A Chat opens directly; a ChatRoomInvite is stored in menu_chat and gets an accept/decline
    // menu under request code 110, whose result is handled in onActivityResult.
    if (listAdapter != null) {
      if (listAdapter.getItem(position) instanceof Chat) {
        listener.showChat((Chat) listAdapter.getItem(position));
      } else if (listAdapter.getItem(position) instanceof ChatRoomInvite) {
        ArrayList<String> items = new ArrayList<String>();
        menu_chat = (PelroriaChat) listAdapter.getItem(position);
        items.add(getString(R.string.accept_invitation));
        items.add(getString(R.string.decline_invitation));
        MenuDialogFragment menu = new MenuDialogFragment(items, getString(R.string.group_chat_invitation), 110);
        menu.setTargetFragment(this, 110);
        menu.show(getFragmentManager(), "invitation");
      }
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
    // Builds the long-press menu: delete always, then for a group chat info plus rejoin or leave
    // (rejoin wins when both are available), and for a one-to-one chat buddy info only when the
    // peer is a BuddyAccount. A leavable group chat thus gets delete, info, leave. Returns true
    // only when a menu is shown, so invites and other items leave the event unconsumed.
    Object obj = listAdapter.getItem(position);
    if (obj instanceof PelroriaChat) {
      PelroriaChat pelroriaChat = (PelroriaChat) obj;
      if (pelroriaChat instanceof ChatRoomInvite) {
        // no need for a long click context menu for invitations
      } else {
        ArrayList<String> items = new ArrayList<String>();
        menu_chat = pelroriaChat;
        items.add(getString(R.string.delete_chat));

        if (pelroriaChat instanceof GroupChat) {
          GroupChat groupChat = (GroupChat) pelroriaChat;
          items.add(getString(R.string.chat_info));
          if (groupChat.isRejoinAvailable()) {
            items.add(getString(R.string.rejoin_chat));
          } else if (groupChat.isLeaveAvailable()) {
            items.add(getString(R.string.leave_chat));
          }
        } else {
          if (pelroriaChat.getPeerAccount() instanceof BuddyAccount) {
            items.add(getString(R.string.buddy_info));
          }
        }
        MenuDialogFragment menu = new MenuDialogFragment(items, pelroriaChat.getPeerAccount().getDisplay(), 111);
        menu.setTargetFragment(this, 111);
        menu.show(getFragmentManager(), "chat_list");
        return true;
      }
    }
    return false;
  }

  @Override
  public void refresh() {
    // Skips work once the fragment is detached or removed, for example when a notification arrives
    // after it left the screen.
    if ((isDetached()) || (!isAdded())) {
      return;
    }
    if (listAdapter != null) {
      // Adapter and bar updates are posted to the UI thread because refresh is also reached from
      // notification delivery.
      PelroriaIM.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listAdapter.refreshChats();
          updateBar();
        }
      });
    }
  }

  /**
   * Logged out, both new-chat buttons are hidden; logged in, the new chat label depends on SMS
   * support and the group button reads start/join, join or new group chat according to which of
   * the two abilities the user has, hiding it when neither. Delete is shown only when chats exist,
   * regardless of login.
   */
  private void updateBar() {
    if ((isDetached()) || (!isAdded())) {
      return;
    }

    if (!Server.getInstance().isLoggedIn()) {
      button_bar.hideButton(button_new_chat);
      button_bar.hideButton(button_new_group_chat);
    } else {
      button_bar.showButton(button_new_chat);
      button_bar.setButtonText(button_new_chat, (User.getInstance().canSMSOut()) ? getString(R.string.new_chat_text_message) : getString(R.string.new_chat));

      boolean canStart = User.getInstance().canStartGroupChat();
      boolean canJoin = User.getInstance().canJoinGroupChat();

      if (canStart || canJoin) {
        button_bar.showButton(button_new_group_chat);
        String s = (canJoin && canStart) ? getString(R.string.start_join_group_chat) : (canJoin) ? getString(R.string.join_group_chat) : getString(R.string.new_group_chat);
        button_bar.setButtonText(button_new_group_chat, s);
      } else {
        button_bar.hideButton(button_new_group_chat);
      }
    }

    if (User.getInstance().hasChats()) {
      button_bar.showButton(button_delete);
    } else {
      button_bar.hideButton(button_delete);
    }
  }

  private void startNewChat() {
    listener.showNewChatFragment(false, false);
  }

  private void startNewTextMessage() {
    listener.showNewChatFragment(false, true);
  }

  private void startNewGroupChat() {
    listener.showNewChatFragment(true, false);
  }

  private void joinGroupChat() {
    // use only the accounts that support group chats; with exactly one, skip the account chooser
    List<UserAccount> accounts = User.getInstance().getGroupChatJoinableAccounts();
    // With any other count, including zero, the account chooser is shown under request code 113,
    // and its result leads back to showJoinGroupChat.
    if (accounts.size() == 1) {
      showJoinGroupChat(accounts.get(0).getKey());
    } else {
      AccountChooserDialogFragment acf = new AccountChooserDialogFragment(accounts);
      acf.setTargetFragment(this, 113);
      acf.show(getFragmentManager(), "account_chooser");
    }
  }

  private void showJoinGroupChat(String account_key) {
    // The dialog's result arrives under request code 115 carrying room, server, password and
    // account key for doJoinChatroom.
    JoinGroupChatDialogFragment jccdf = new JoinGroupChatDialogFragment(account_key);
    jccdf.setTargetFragment(this, 115);
    jccdf.show(getFragmentManager(), "join_group_chat");
  }

  /**
   * Shows a progress message, then asks Server to join; the callback handles both outcomes, while
   * an exception thrown while sending the request is logged and reported with the generic error.
   */
  private void doJoinChatroom(String account_key, String room, String server, String password) {
    try {
      PelroriaIM.getInstance().showMessage("Joining Chat Room...");
      UserAccount account = User.getInstance().getAccount(account_key);
      Server.getInstance().joinChatRoom(account, room, server, password, new Server.ProgressCallback() {
        @Override
        public void onTaskCompleted(boolean success, Object data) {
          // Runs on both outcomes, before the result is inspected.
          PelroriaIM.getInstance().cancelShutDownDialog();
          if (success && (data != null)) {
            ChatRoomEvent evt = (ChatRoomEvent) data;
            // The chat for the room and account is created if missing before the event is queued
            // for EventProcessor.
            User.getInstance().getChatFromRoomAndUserAccountCreateIfNotExists(evt.getRoomName(), evt.getUserAccount());
            EventProcessor.addEvent(evt);
          } else {
            String msg = "Sorry, there was an error joining this group chat.";
            // When the callback data is an Exception its message replaces the generic text.
            if ((data != null) && (data instanceof Exception)) {
              msg = ((Exception) data).getMessage();
            }
            getFragmentActivity().getMessageView().showError(msg);
          }
        }
      });

    } catch (Exception ne) {
      if (Log.errorEnabled()) {
        Log.e("ChatListFragment", "join chatroom sendRequest", ne);
      }
      getFragmentActivity().getMessageView().showError("Sorry, there was an error joining this group chat.");
    }
  }

  @Override
  public void onClick(View view) {
    if (view.equals(button_new_chat)) {
      if (User.getInstance().canSMSOut()) {
        ArrayList<String> items = new ArrayList<String>(2);
        items.add(getString(R.string.new_chat));
        items.add(getString(R.string.new_text_message));

        MenuDialogFragment menu = new MenuDialogFragment(items, getString(R.string.new_chat_text_message), 108);
        menu.setTargetFragment(this, 108);
        menu.show(getFragmentManager(), "new_chat");
      } else {
        startNewChat();
      }
    }
    if (view.equals(button_new_group_chat)) {
      boolean canStart = User.getInstance().canStartGroupChat();
      boolean canJoin = User.getInstance().canJoinGroupChat();

      if (canJoin && canStart) {
        ArrayList<String> items = new ArrayList<String>(2);
        items.add(getString(R.string.new_group_chat));
        items.add(getString(R.string.join_group_chat));

        MenuDialogFragment menu = new MenuDialogFragment(items, getString(R.string.start_join_group_chat), 109);
        menu.setTargetFragment(this, 109);
        menu.show(getFragmentManager(), "new_group_chat");

      } else if (canJoin) {
        joinGroupChat();
      } else if (canStart) {
        startNewGroupChat();
      }
    }
    if (view.equals(button_delete)) {
      removeAllChats();
    }
  }

  private void leaveChat(final GroupChat chat) {
    try {
      // The progress message is shown only when leaveChatRoom reports true; exceptions are logged
      // and shown as an error.
      if (Server.getInstance().leaveChatRoom(chat.getUserAccount(), chat.getRoom())) {
        PelroriaIM.getInstance().showMessage(getString(R.string.leaving_chat_room));
      }
    } catch (Exception e) {
      if (Log.errorEnabled()) {
        Log.e("ChatListFragment", "leaveChat", e);
      }
      getPelroriaActivity().getMessageView().showError("Sorry, there was an issue leaving this group chat.");
    }
  }

  /**
   * Rejoins with the chat's stored short room name and server and no password. On success the old
   * messages are cleared before the new join event is queued, and the adapter is reloaded directly
   * from the callback.
   */
  private void rejoinChat(final GroupChat chat) {
    PelroriaIM.getInstance().showMessage(getString(R.string.rejoining_chat_room));

    try {
      Server.getInstance().joinChatRoom(chat.getUserAccount(), chat.getRoomShortName(), chat.getRoomServer(), null, new Server.ProgressCallback() {
        @Override
        public void onTaskCompleted(boolean success, Object data) {
          PelroriaIM.getInstance().cancelShutDownDialog();
          if (success) {
            chat.deleteAllMessages();
            EventProcessor.addEvent(data);
            listAdapter.refreshChats();
            PelroriaIM.getInstance().showMessage(getString(R.string.chat_room_rejoined));
          } else {
            getPelroriaActivity().getMessageView().showError("Sorry, there was an issue re-joining this group chat.");
          }
        }
      });
    } catch (Exception ex) {
      if (Log.errorEnabled()) {
        Log.e("ChatListFragment", "rejoin chat error", ex);
      }
      getPelroriaActivity().getMessageView().showError("Sorry, there was an issue re-joining this group chat.");
    }

  }

  /**
   * Set by onItemClick and onItemLongClick and read in onActivityResult; null means no item menu
   * is pending, so results with codes 110 and 111 are then ignored.
   */
  PelroriaChat menu_chat;

  @Override
  public void onActivityResult(int code, int resultCode, Intent data) {
    if (Log.debugEnabled()) {
      Log.d("ChatListFragment", "onActivityResult: reqCode=" + code + ", resultCode=" + resultCode);
    }
    super.onActivityResult(code, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {

      if (code == 113) {
        String account_key = data.getStringExtra("acct_key");

        showJoinGroupChat(account_key);
      } else if (code == 115) {
        String room = data.getStringExtra("room_name");
        String server = data.getStringExtra("server");
        String password = data.getStringExtra("password");
        String account_key = data.getStringExtra("acct_key");
        doJoinChatroom(account_key, room, server, password);
      } else {
        String choice = data.getStringExtra("menu_item");
        if (code == 108) {
          // new chat or new text message?
          if (getString(R.string.new_text_message).equals(choice)) {
            startNewTextMessage();
          } else {
            startNewChat();
          }
        }
        if (code == 109) {
          // which one of the group chat start/join options was chosen?
          if (getString(R.string.join_group_chat).equals(choice)) {
            joinGroupChat();
          } else {
            startNewGroupChat();
          }
        }
        // Codes 110 and 111 act on the item stored when the menu was opened.
        if (menu_chat != null) {
          if (code == 110) {
            // which one of the invitation options was chosen?
            if (getString(R.string.accept_invitation).equals(choice)) {
              // The cast holds because code 110 is only issued from the invite branch of
              // onItemClick.
              boolean sent = ((ChatRoomInvite) menu_chat).accept();
              if (sent) {
                PelroriaIM.getInstance().showMessage("Accepting invitation...");
              } else {
                getPelroriaActivity().getMessageView().showError("Sorry, could not accept this invitation. Please check your connection and try again.");
              }
            } else {
              boolean sent = ((ChatRoomInvite) menu_chat).decline();
              if (sent) {
                PelroriaIM.getInstance().showMessage("Declining invitation...");
              } else {
                getPelroriaActivity().getMessageView().showError("Sorry, could not decline this invitation. Please check your connection and try again.");
              }
            }
            refresh(); // we can refresh locally - don't have to wait for response from Server
            // Cleared after handling so a later result cannot act on a stale invite.
            menu_chat = null;
          }
          if (code == 111) {
            // which one of the long-click options was chosen?
            if (getString(R.string.delete_chat).equals(choice)) {
              // A one-to-one chat is deleted and the list reloaded right away.
              User.getInstance().deleteChat((Chat) menu_chat);
              refresh();
            } else if (getString(R.string.chat_info).equals(choice)) {
              listener.showGroupChatInfo((GroupChat) menu_chat);
            } else if (getString(R.string.buddy_info).equals(choice)) {
              listener.showBuddyInfo((BuddyAccount) menu_chat.getPeerAccount());
            } else if (getString(R.string.rejoin_chat).equals(choice)) {
              rejoinChat((GroupChat) menu_chat);
              // The list is refreshed immediately and again in rejoinChat's callback once the
              // server answers.
              refresh();
            } else if (getString(R.string.leave_chat).equals(choice)) {
              leaveChat((GroupChat) menu_chat);
              refresh();
            }
            // Cleared after any choice, including one that matched no option.
            menu_chat = null;
          }
        }
      }
    }
  }

  private void removeAllChats() {
    // Non-cancelable confirmation: only the yes button proceeds to deleteAllChats; no just closes
    // the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.alert_dialog_chats_delete_warn).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        deleteAllChats();
      }
    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder.create();

    alert.show();
  }

  /**
   * Deletes every viewable chat with the false flag, then posts both count notifications once for
   * the whole batch. This fragment is itself registered for those types, so notificationReceived
   * also triggers a refresh besides the direct call.
   */
  private void deleteAllChats() {
    List<Chat> chats = User.getInstance().getViewableChats();
    for (Chat chat : chats) {
      User.getInstance().deleteChat(chat, false);
    }
    NotificationCenter.sharedCenter().postNotification(Type.CHAT_UNREAD_MESSAGE_COUNT_CHANGE, this);
    NotificationCenter.sharedCenter().postNotification(Type.NOTIFICATION_CHAT_COUNT_CHANGE, this);
    refresh();
  }

}
