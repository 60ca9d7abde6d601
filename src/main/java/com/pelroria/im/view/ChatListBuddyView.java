/*
 * Fills one chat list row from a chat: an avatar with a fallback icon, the peer name, the last
 * update time, a status line, a service icon, an unread badge and an optional message preview.
 * Room invitations show a fixed invitation line with no mode icon and always preview the buddy's
 * last message. The badge comes from a ViewStub inflated the first time it is needed, then reused
 * on later binds.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.PelroriaChat;
import com.pelroria.im.model.ChatRoomInvite;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Service;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

public class ChatListBuddyView extends LinearLayout {
    TextView name, status_text, time_text;
    ImageView avatar, service;
    MessagePreviewView message_preview;
    RelativeLayout buddy_layout;
    ChatBadgeImageView badge_view;

    public ChatListBuddyView(Context context) {
        super(context);
    }

    public ChatListBuddyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        name = (TextView)findViewById(R.id.name);
        status_text = (TextView)findViewById(R.id.status_text);
        avatar = (ImageView)findViewById(R.id.avatar);
        buddy_layout = (RelativeLayout)findViewById(R.id.buddy_layout);
        time_text = (TextView)findViewById(R.id.time_text);
        service = (ImageView)findViewById(R.id.service);
        message_preview = (MessagePreviewView)findViewById(R.id.message_preview);
    }

    public void bindView(PelroriaChat chat, int position) {
        setTag(chat.getChatKey());
        setBackgroundDrawable(new SelectBackground(R.color.buddy_list_background));

        Bitmap avatar_bitmap = chat.iconForDisplay();
        if (avatar_bitmap != null)
            avatar.setImageBitmap(avatar_bitmap);
        else
            avatar.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
        Account account = chat.getPeerAccount();
        name.setText(account.getDisplay());
        time_text.setText(Util.getChatListTime(chat.getLastUpdatedTime()));
        if (chat instanceof ChatRoomInvite) {
            status_text.setText(getContext().getString(R.string.group_chat_invitation));
            status_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            String status = account.getStatusMessage();
            // An empty status message falls back to the display name of the account's mode.
            if (TextUtils.isEmpty(status))
                status = Mode.displayName(account.getMode());
            status_text.setText(status);
            status_text.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconResource(account), 0, 0, 0);
        }

        // The service icon is set only when the app serves more than one service.
        if (PelroriaIM.isSingleServiceApp())
            service.setVisibility(View.GONE);
        else
            service.setImageResource(Service.imageResource(account.getService()));

        if (chat.getUnreadMessageCount() > 0) {
            // ViewStub.inflate replaces the stub in the hierarchy, so this lookup works only once.
            // The badge is kept in badge_view so later binds reuse it.
            if (badge_view == null)
                badge_view = (ChatBadgeImageView)((ViewStub)this.findViewById(R.id.haschat_stub)).inflate();
            badge_view.setVisibility(View.VISIBLE);
            badge_view.setUnreadCount(chat.getUnreadMessageCount());
        } else if (badge_view != null) {
            badge_view.setVisibility(View.GONE);
        }

        // preview preference: 2 shows the last message from the buddy, 1 the latest unread one
        InstantMessage msg = null;
        int msg_preference = Preferences.getChatlistPreview();
        // Invites always get a preview. Value 2 previews whatever the unread state; value 1
        // previews only when there are unread messages; any other value shows none. E.g. value 1
        // with zero unread hides the preview.
        if (chat instanceof ChatRoomInvite || msg_preference == 2)
            msg = chat.getLastMessageFromBuddy();
        else if (msg_preference == 1 && chat.getUnreadMessageCount() > 0)
            msg = chat.getLatestUnreadMessage();

        if (msg != null) {
            message_preview.setVisibility(View.VISIBLE);
            message_preview.bind(msg, chat instanceof ChatRoomInvite);
        } else {
            message_preview.setVisibility(View.GONE);
        }
    }
}
