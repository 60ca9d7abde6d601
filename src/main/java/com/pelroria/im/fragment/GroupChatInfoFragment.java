/*
 * Shows the details of one group chat: the chat account's avatar, name, service and status, a list
 * of participants with each one's mode and avatar, and the user's own account in the chat. The
 * chat key comes from the constructor or is restored from saved state, and it is resolved in
 * onActivityCreated after the views exist. If the key finds no chat, the host's Listener clears
 * the fragment stack. Otherwise the title bar is set and layoutView fills the views. layoutView
 * runs again on refresh and on chat-room state-change or event notifications while the fragment is
 * not hidden.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.R;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.GroupChatAccount;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.view.ButtonBarView;
import com.pelroria.im.view.TitleBarStandardView;

public class GroupChatInfoFragment extends PelroriaFragment implements Notifiable {
  /**
   * Callback the hosting activity has to provide; onAttach rejects any activity that does not
   * implement it.
   */
  static public interface Listener {
    public void clearFragmentStack();
  }
  
  private  @SuppressWarnings("unused") ScrollView layout;
  private  @SuppressWarnings("unused") LinearLayout layout_group_info;
  private  @SuppressWarnings("unused") ImageView avatarView;
  private  @SuppressWarnings("unused") TextView nameView;
  private  @SuppressWarnings("unused") TextView serviceView;
  private  @SuppressWarnings("unused") TextView participants_label;
  private  @SuppressWarnings("unused") LinearLayout participants_layout;
  private  @SuppressWarnings("unused") TextView yourAccountView;
  private  @SuppressWarnings("unused") ButtonBarView button_bar;
  
  /**
   * Resolved in onActivityCreated; layoutView reads it without a null check, so it must be set
   * before any redraw.
   */
  private GroupChat chat;
  /**
   * Set by the one-argument constructor and carried across recreation through the "chatKey" bundle
   * entry, since the no-argument constructor leaves it null.
   */
  private String chatKey;
  
  private Listener listener;

  public GroupChatInfoFragment(String chatKey) {
    this.chatKey = chatKey;
  }

  public GroupChatInfoFragment() {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity); 
    // The cast failure is rethrown with the activity and fragment class names, so a host lacking
    // Listener fails at attach time and not later at clearFragmentStack.
    try {
      listener = (Listener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement fragment listener for " + getClass().getName());
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater layoutInflater, 
                           ViewGroup container, 
                           Bundle savedInstanceState) {
    // Kept in the inherited inflater field so that layoutView can inflate participant rows on
    // later redraws.
    inflater = layoutInflater;
    View view = inflater.inflate(R.layout.fragment_groupchat_info, container, false);

    layout = (ScrollView) view.findViewById(R.id.layout);
    layout_group_info = (LinearLayout) view.findViewById(R.id.layout_group_info);
    avatarView = (ImageView) view.findViewById(R.id.avatar);
    nameView = (TextView) view.findViewById(R.id.name);
    serviceView = (TextView) view.findViewById(R.id.service);
    participants_label = (TextView) view.findViewById(R.id.participants_label);
    participants_layout = (LinearLayout) view.findViewById(R.id.participants_layout);
    yourAccountView = (TextView) view.findViewById(R.id.your_account);
    button_bar = (ButtonBarView) view.findViewById(R.id.button_bar);
    button_bar.setVisibility(View.GONE);
    
    return view;
  }

  @Override
  protected NotificationRegistration[] notificationRegistrations() { 
    // Each registration routes that notification type to notificationReceived on this fragment.
    return new NotificationRegistration[] {
      new NotificationRegistration(Type.CHAT_ROOM_STATE_CHANGE, this),
      new NotificationRegistration(Type.CHAT_ROOM_EVENT, this)
    };
  };
  
  @Override
  public void notificationReceived(final IncomingNotification note) {
    // The note's content is ignored; any matching notification rebuilds the whole view, but only
    // while the fragment is visible.
    if (!isHidden())  { 
      layoutView();
    }
  }
  
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putString("chatKey", chatKey);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A saved key replaces whatever the constructor set, which matters after the system recreates
    // the fragment with the no-argument constructor.
    if (savedInstanceState != null) {
      chatKey = savedInstanceState.getString("chatKey");
    }  
    
    // The cast assumes the key names a group chat; a null result is handled just below.
    chat = (GroupChat) User.getInstance().getChatFromKey(chatKey);  
    // With no chat found, no view is filled and the host clears the fragment stack.
    if (chat == null) {
      listener.clearFragmentStack();
    } else {
      updateTitleBar();
      layoutView();
    }
   }
  
  @Override
  public void updateTitleBar() {
    TitleBarStandardView titlebar = getFragmentActivity().showStandardTitleBar();
    titlebar.initialize(this, getString(R.string.group_chat));
  }

  @Override
  public String getName() { return "GroupChatInfo"; }

  @Override
  public void refresh() {
    layoutView();
  }
  
  /**
   * Rebuilds every field from the current chat state, so it can be called repeatedly from refresh
   * or notifications.
   */
  public void layoutView() {
    GroupChatAccount account = chat.getGroupChatAccount();
    
    // An account without an icon gets the generic group-chat drawable.
    Bitmap icon = account.iconForDisplay();
    if (icon != null) {
      avatarView.setImageBitmap(icon);
    } else {
      avatarView.setImageResource(ResourceUtils.GROUP_CHAT_RESOURCE);
    }
    nameView.setText(account.getDisplay());
    String statusDisplay = Mode.displayName(account.getMode());
    // Shown as the service display name and the mode display name joined by " - ".
    serviceView.setText(Service.displayName(account.getService()) + " - " + statusDisplay);
    // The header count comes from getParticipantCount, while the rows below come from the
    // getChatParticipants list.
    participants_label.setText(String.format(getString(R.string.number_participants),chat.getParticipantCount()));

    // Old rows are removed first so that each redraw replaces the list rather than appending to
    // it.
    participants_layout.removeAllViews();
    int count = 0;
    // total lets the loop recognize the last row, which gets no divider.
    int total = chat.getChatParticipants().size();
    for (BuddyAccount buddy : chat.getChatParticipants()) {
      count++;
      // Inflated with attachToRoot false so the row takes participants_layout's layout params but
      // is added explicitly below.
      View view = inflater.inflate(R.layout.view_account_chooser, participants_layout, false);
      ((TextView) view.findViewById(R.id.name)).setText(buddy.getDisplay());
      ((TextView) view.findViewById(R.id.service_text)).setText(Mode.displayName(buddy.getMode()));
      ((TextView) view.findViewById(R.id.service_text)).setCompoundDrawablePadding(ScreenUtils.toPixels(3.0F));
      ((TextView) view.findViewById(R.id.service_text)).setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconResource(buddy), 0, 0, 0);
      
      // A participant without an icon gets NO_ICON_RESOURCE.
      Bitmap bicon = buddy.iconForDisplay();
      if (bicon != null) {
        ((ImageView) view.findViewById(R.id.avatar)).setImageBitmap(bicon); 
      } else {
        ((ImageView) view.findViewById(R.id.avatar)).setImageResource(ResourceUtils.NO_ICON_RESOURCE); 
      }
      
      participants_layout.addView(view);
      // Dividers go between rows only: with 3 participants count takes the values 1, 2 and 3, and
      // a divider follows rows 1 and 2 but not row 3.
      if (count != total) {
        View border = new View(getActivity());
        border.setBackgroundColor(getResources().getColor(R.color.dialog_list_divider));
        // Full width and a height of 1 pixel, since the value is not converted from density units.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        border.setLayoutParams(params);
        participants_layout.addView(border);
      }
    }
    // The user's own account taking part in this chat.
    yourAccountView.setText(chat.getUserAccount().getDisplay());
  }

}
