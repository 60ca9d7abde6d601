/*
 * Shows a dialog that collects an invite message and, for a new chat, a room name, and hands both
 * back to the target fragment through onActivityResult with request code 114 and RESULT_OK. When
 * it is built with a chat key that resolves to an existing group chat, the room-name field is
 * hidden and an empty room name is returned. The key is written to the saved state so that a
 * re-created instance, which goes through the no-argument constructor, can look the chat up again
 * in onCreateView.
 */
package com.pelroria.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelroria.im.R;
import com.pelroria.im.model.GroupChat;
import com.pelroria.im.model.User;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

public class StartGroupChatDialogFragment extends PelroriaDialogFragment {

    private LinearLayout topLayout;
    private TitleBarDialogView title_bar;
    private MessageView message_view;
    private EditText room_name;
    private EditText invite_message;

    private GroupChat chat;
    /**
     * Key of an existing group chat, or null when a new chat is being started; it is saved and
     * restored under "chatKey".
     */
    private String chatKey;

    public StartGroupChatDialogFragment() {
    }

    /**
     * Use this form to invite people into an existing chat; the no-argument form leaves chatKey
     * null and starts a new one.
     */
    public StartGroupChatDialogFragment(String group_chat_key) {
        this.chatKey = group_chat_key;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("chatKey", chatKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // A restored key takes the place of the constructor value, because the system rebuilds the
        // fragment without arguments.
        if (savedInstanceState != null) {
            chatKey = savedInstanceState.getString("chatKey");
        }

        if (chatKey != null) {
            // The cast assumes the key names a GroupChat; if no key is set, chat stays null and
            // the room-name field stays visible.
            chat = (GroupChat) User.getInstance().getChatFromKey(chatKey);
        }

        View view = inflater.inflate(R.layout.fragment_start_group_chat, container, false);

        topLayout = (LinearLayout) view.findViewById(R.id.layout);
        message_view = (MessageView)  view.findViewById(R.id.message_view);
        room_name    = (EditText)     view.findViewById(R.id.room_name);
        invite_message = (EditText)   view.findViewById(R.id.invite_message);

        title_bar = (TitleBarDialogView) view.findViewById(R.id.title_bar);
        title_bar.initialize(this, getString(R.string.new_group_chat));
        title_bar.setRightButton(R.drawable.b_save,
                new Runnable() {
                    @Override
                    public void run() {
                        startGroupChat();
                    }
                });

        if (chat != null) {
            room_name.setVisibility(View.GONE);
        }

        return view;
    }

    private void startGroupChat() {
        String message = invite_message.getText().toString();
        String roomName = "";

        // The room name is read only while its field is visible, so inviting into an existing chat
        // sends "" for room_name.
        if (room_name.getVisibility() == View.VISIBLE) {
            roomName = room_name.getText().toString();
        }

        // pass the room name back to the caller
        Intent intent = new Intent();
        intent.putExtra("room_name", roomName);
        intent.putExtra("invite_message", message);

        getFragmentActivity().hideKeyboard();

        // The caller must have set a target fragment before showing this dialog; the result is
        // delivered to it directly rather than through the activity.
        getTargetFragment().onActivityResult(114, Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public ViewGroup getTopLevelView() {
        return topLayout;
    }

    @Override
    public MessageView getMessageView() {
        return message_view;
    }

}
