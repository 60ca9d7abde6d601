/*
 * Renders one row of the chat list as a custom ViewGroup. A row is a message bubble with an avatar
 * and an optional status icon, a centred date label, a presence or room-event line, or a load-more
 * button. bind resets the row and picks one bind path. For a normal message, setCurrentMessage
 * stores the message and subscribes to its state changes, then layoutMessage fills in the text,
 * click handlers and status icon. onMeasure and onLayout stack the visible children from the
 * bottom edge upward. File-transfer rows accept or reject incoming files and open or download
 * them, and image transfers get a resized thumbnail that is cached and shown as the bubble's left
 * drawable.
 */
package com.pelroria.im.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.controller.PelroriaFragmentActivity;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.drawable.RoundedBackground;
import com.pelroria.im.fragment.ChatFragment;
import com.pelroria.im.fragment.VoiceNoteDialogFragment;
import com.pelroria.im.model.BuddyAccount;
import com.pelroria.im.model.ChatRoomEventItemDerived;
import com.pelroria.im.model.ExternalImage;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.model.Mode;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.storage.MessageDataSource;
import com.pelroria.im.util.BitmapUtils;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.MediaStoreUtils;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Implementing Notifiable lets NotificationCenter deliver outgoing-state and file-transfer-state
 * changes to notificationReceived while this row shows the matching message.
 */
public class MessageItemView extends ViewGroup implements Notifiable, Constants {
	static final String LOG_TAG = "MessageItemView";

	private EmoticonTextView mMessage;
	private ImageView iconView;
	private BubbleBackground bubbleBackground;
	private boolean leftAligned;
	private boolean centerAlignedName;
	/**
	 * Given in dp and converted with ScreenUtils.toPixels in onMeasure. There it is subtracted
	 * from the row width to cap the bubble, so a bubble never spans the full row.
	 */
	public static final int MESSAGE_BUBBLE_SIZE_PADDING = 32;
	// [message, confirmed-state animation pending]
	private Object[] currentIMData;

	/**
	 * Only the XML inflation constructor exists; the children are looked up later in
	 * onFinishInflate.
	 */
	public MessageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The spans come from Linkify and Util.addTwitterLinks in layoutMessage, so this is meaningful
	 * only after a normal text message has been bound.
	 */
	public URLSpan[] getMessageLinks() {
		return mMessage.getUrls();
	}

	/**
	 * Assumes the view was inflated with a PelroriaFragmentActivity as its context; any other
	 * context throws ClassCastException.
	 */
	public PelroriaFragmentActivity getFragmentActivity() {
		return (PelroriaFragmentActivity) getContext();
	}

	/**
	 * Needs the host to be a HomeActivity as well; the resend paths reach the chat fragment
	 * through this.
	 */
	public ChatFragment getChatFragment() {
		return ((HomeActivity) getFragmentActivity()).getChatFragment();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mMessage = (EmoticonTextView) findViewById(R.id.message);
		mMessage.setPadding(ScreenUtils.toPixels(14), ScreenUtils.toPixels(4),
				ScreenUtils.toPixels(14), ScreenUtils.toPixels(4));
		mMessage.setTextAppearance(getContext(), R.style.chat_message_body);
		iconView = (ImageView) findViewById(R.id.avatar);
		iconView.setPadding(ScreenUtils.toPixels(4), ScreenUtils.toPixels(3),
				ScreenUtils.toPixels(4), ScreenUtils.toPixels(3));
		bubbleBackground = (BubbleBackground) findViewById(R.id.bubbleBackground);
	}

	/**
	 * While the stub is present, the first call inflates it, and the stub then leaves the
	 * hierarchy, so later calls find R.id.msg_status directly. Because calling this can create the
	 * view, the hide and visibility helpers below use findViewById instead.
	 */
	private ImageView getMessageStatusView() {
		return (findViewById(R.id.msg_status_stub) != null) ? (ImageView) (((ViewStub) findViewById(R.id.msg_status_stub))
				.inflate())
				: (ImageView) findViewById(R.id.msg_status);
	}

	/**
	 * The padding is applied only at the moment the stub is inflated; later calls return the
	 * existing view unchanged.
	 */
	private TextView getStatusTextView() {
		TextView tv;
		if (findViewById(R.id.status_text_stub) != null) {
			tv = ((TextView) (((ViewStub) findViewById(R.id.status_text_stub))
					.inflate()));
			tv.setPadding(ScreenUtils.toPixels(4), ScreenUtils.toPixels(1),
					ScreenUtils.toPixels(4), ScreenUtils.toPixels(1));
		} else {
			tv = (TextView) findViewById(R.id.status_text);
		}
		return tv;
	}

	/**
	 * As with the status text, the text appearance and padding are set once, when the stub is
	 * first inflated.
	 */
	private TextView getLoadMoreView() {
		TextView tv;
		if (findViewById(R.id.load_more_stub) != null) {
			tv = ((TextView) (((ViewStub) findViewById(R.id.load_more_stub))
					.inflate()));
			tv.setTextAppearance(getContext(), R.style.chat_loadmore_label);
			tv.setPadding(ScreenUtils.toPixels(25), ScreenUtils.toPixels(2),
					ScreenUtils.toPixels(25), ScreenUtils.toPixels(2));
		} else {
			tv = (TextView) findViewById(R.id.load_more);
		}
		return tv;
	}

	/**
	 * Uses findViewById rather than getMessageStatusView so that hiding a view that was never
	 * needed does not inflate its stub.
	 */
	private void hideMessageStatusView() {
		if (findViewById(R.id.msg_status) != null)
			findViewById(R.id.msg_status).setVisibility(GONE);
	}

	private void hideStatusTextView() {
		if (findViewById(R.id.status_text) != null)
			findViewById(R.id.status_text).setVisibility(GONE);
	}

	private void hideLoadMoreView() {
		if (findViewById(R.id.load_more) != null)
			findViewById(R.id.load_more).setVisibility(GONE);
	}

	/**
	 * Returns false before the stub has been inflated, so measuring and layout skip the view
	 * without creating it.
	 */
	private boolean isStatusTextViewVisible() {
		return findViewById(R.id.status_text) != null
				&& findViewById(R.id.status_text).getVisibility() == VISIBLE;
	}

	private boolean isMessageStatusViewVisible() {
		return findViewById(R.id.msg_status) != null
				&& findViewById(R.id.msg_status).getVisibility() == VISIBLE;
	}

	private boolean isLoadMoreButtonVisible() {
		return findViewById(R.id.load_more) != null
				&& findViewById(R.id.load_more).getVisibility() == VISIBLE;
	}

	/**
	 * Works bottom-up. h starts at the full height, and the status label takes the bottom strip.
	 * The load-more button and the bubble are then placed with their bottom at the updated h. The
	 * avatar hugs the aligned edge, and the status icon sits beside the bubble on its inner side.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int padding4 = ScreenUtils.toPixels(4);
		int padding6 = ScreenUtils.toPixels(6);
		int padding1 = ScreenUtils.toPixels(1);

		// h is the bottom edge available to the next block; each placed block moves it upward.
		int h = getHeight();

		if (isStatusTextViewVisible()) {
			// centerAlignedName is true only for date rows. Every other label is pinned at x = 0,
			// which suits the sender name shown above incoming group-chat bubbles.
			int left = centerAlignedName ? (getWidth() - getStatusTextView()
					.getMeasuredWidth()) / 2 : 0;
			getStatusTextView().layout(left,
					h - getStatusTextView().getMeasuredHeight(),
					left + getStatusTextView().getMeasuredWidth(), h);
			h -= getStatusTextView().getMeasuredHeight();
			// Moving back down by 3dp makes the bubble's 4dp bottom margin overlap the label. For
			// example, with a 20px label and a density of 2, h moves up 40 and back down 6.
			// onMeasure subtracts the same 3dp so the heights agree.
			h += ScreenUtils.toPixels(3);
		}

		if (isLoadMoreButtonVisible()) {
			int left = (getWidth() - getLoadMoreView().getMeasuredWidth()) / 2;
			getLoadMoreView().layout(left,
					h - getLoadMoreView().getMeasuredHeight(),
					left + getLoadMoreView().getMeasuredWidth(), h);
		}

		if (mMessage.getVisibility() == VISIBLE) {
			// leftAligned is true for incoming messages and false for outgoing ones, as set in
			// bindNormalMessage.
			if (leftAligned) {
				if (iconView.getVisibility() == VISIBLE) {
					iconView.layout(0, h - iconView.getMeasuredHeight(),
							iconView.getMeasuredWidth(), h);
					// The bubble starts 4dp right of the avatar, and its bottom sits 4dp above h,
					// matching the 4dp added to the height in onMeasure.
					mMessage.layout(
							iconView.getRight() + padding4,
							h - mMessage.getMeasuredHeight() - padding4,
							iconView.getRight() + padding4
									+ mMessage.getMeasuredWidth(), h - padding4);
				} else {
					mMessage.layout(
							padding4,
							h - mMessage.getMeasuredHeight() - padding4,
							mMessage.getMeasuredWidth() + padding4, h
									- padding4);
				}
			} else {
				if (iconView.getVisibility() == VISIBLE) {
					// Outgoing rows mirror the incoming layout: the avatar is flush with the right
					// edge and the bubble ends 4dp to its left.
					iconView.layout(
							getWidth() - iconView.getMeasuredWidth(), h
									- iconView.getMeasuredHeight(), getWidth(),
							h);
					mMessage.layout(iconView.getLeft() - padding4
							- mMessage.getMeasuredWidth(), h
							- mMessage.getMeasuredHeight() - padding4,
							iconView.getLeft() - padding4, h - padding4);
				} else {
					mMessage.layout(getWidth() - padding4
							- mMessage.getMeasuredWidth(), h
							- mMessage.getMeasuredHeight() - padding4, getWidth()
							- padding4, h - padding4);
				}

			}

			// The background extends 6dp past the text on both sides and is shifted 1dp down, so
			// it frames the text rather than matching its bounds.
			bubbleBackground.layout(mMessage.getLeft() - padding6,
					mMessage.getTop() + padding1,
					mMessage.getRight() + padding6, mMessage.getBottom()
							+ padding1);
		}

		// If a message status icon exists, then we want to position it at the
		// center height of the message bubble plus any padding
		if (isMessageStatusViewVisible()) {
			// Centres the icon on the bubble vertically. For example, a bubble with top 100 and
			// height 60 and a 20px icon gives top = 100 + 20 = 120.
			int top = mMessage.getTop()
					+ (mMessage.getHeight() - getMessageStatusView()
							.getMeasuredHeight()) / 2;
			// The icon goes on the side facing the row's centre: right of a left-aligned bubble,
			// left of a right-aligned one.
			int left = leftAligned ? mMessage.getRight() : mMessage.getLeft()
					- getMessageStatusView().getMeasuredWidth();

			getMessageStatusView().layout(left, top,
					left + getMessageStatusView().getMeasuredWidth(),
					top + getMessageStatusView().getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = 0;
		if (isStatusTextViewVisible())
			measureChild(getStatusTextView(), widthMeasureSpec,
					heightMeasureSpec);
		if (isMessageStatusViewVisible())
			measureChild(getMessageStatusView(), widthMeasureSpec,
					heightMeasureSpec);
		if (isLoadMoreButtonVisible())
			measureChild(getLoadMoreView(), widthMeasureSpec, heightMeasureSpec);
		if (mMessage.getVisibility() == VISIBLE) {
			int msgMeasureSpec;

			if (iconView.getVisibility() == VISIBLE) {
				measureChild(iconView, widthMeasureSpec, heightMeasureSpec);
				// The bubble may use the row width minus the avatar and the 32dp margin. AT_MOST
				// lets short messages wrap their content.
				msgMeasureSpec = MeasureSpec
						.makeMeasureSpec(
								MeasureSpec.getSize(widthMeasureSpec)
										- iconView.getMeasuredWidth()
										- ScreenUtils
												.toPixels(MESSAGE_BUBBLE_SIZE_PADDING),
								MeasureSpec.AT_MOST);
			} else {
				msgMeasureSpec = MeasureSpec
						.makeMeasureSpec(
								MeasureSpec.getSize(widthMeasureSpec)
										- ScreenUtils
												.toPixels(MESSAGE_BUBBLE_SIZE_PADDING),
								MeasureSpec.AT_MOST);
			}
			mMessage.measure(msgMeasureSpec, heightMeasureSpec);
			// The background gets the same spec, but its final bounds come from mMessage in
			// onLayout.
			bubbleBackground.measure(msgMeasureSpec, heightMeasureSpec);
			// The message block is as tall as the taller of the avatar and the text plus its 4dp
			// bottom margin. For example, a 48px avatar and 60px text at density 2 give max(48,
			// 68) = 68.
			h += Math.max(iconView.getVisibility() == VISIBLE ? iconView
					.getMeasuredHeight() : 0, mMessage.getMeasuredHeight()
					+ ScreenUtils.toPixels(4));
		}
		if (isStatusTextViewVisible()) {
			// A label alone gets 2dp of extra room. Stacked under a bubble, it adds its height
			// minus the 3dp overlap that onLayout creates.
			if (h == 0)
				h = getStatusTextView().getMeasuredHeight()
						+ ScreenUtils.toPixels(2);
			else {
				h += getStatusTextView().getMeasuredHeight()
						- ScreenUtils.toPixels(3);
			}
		}
		// The load-more height replaces everything summed so far; bindLoadMoreButton hides the
		// other children in that case.
		if (isLoadMoreButtonVisible())
			h = getLoadMoreView().getMeasuredHeight() + ScreenUtils.toPixels(6);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
	}

	/**
	 * Every bind starts from a reset. setCurrentMessage(null) drops the previous message's
	 * subscription, so a recycled row stops reacting to the old message, and the optional views
	 * are hidden. A null item means the load-more row.
	 */
	public void bind(MessageItem item) {
		setCurrentMessage(null);
		hideMessageStatusView();
		hideLoadMoreView();
		hideStatusTextView();
		if (item == null) {
			bindLoadMoreButton();
		} else if (item.isNormalMessage()) {
			bindNormalMessage(item);
		} else if (item.isChatRoomEvent()) {
			bindChatRoomEvent(item);
		} else if (item.isModeChange()) {
			bindModeChange(item);
		} else if (item.isTimestamp() || item.isDateDivider()) {
			bindDateTime(item);
		}
		invalidate();
	}

	/**
	 * Switches the row to label-only mode; getStatusTextView inflates the label's stub if this is
	 * its first use.
	 */
	private void setShowStatusTextOnly() {
		iconView.setVisibility(GONE);
		mMessage.setVisibility(GONE);
		bubbleBackground.setVisibility(GONE);
		getStatusTextView().setVisibility(VISIBLE);
	}

	/**
	 * The click listener is replaced on every bind. It does nothing unless the context is a
	 * HomeActivity.
	 */
	private void bindLoadMoreButton() {
		iconView.setVisibility(GONE);
		mMessage.setVisibility(GONE);
		bubbleBackground.setVisibility(GONE);
		hideStatusTextView();
		hideMessageStatusView();
		getLoadMoreView().setVisibility(VISIBLE);
		getLoadMoreView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getContext() instanceof HomeActivity) {
					((HomeActivity) getContext()).getChatFragment()
							.loadMoreMessages();
				}
			}
		});
	}

	/**
	 * Date rows are the only case that sets centerAlignedName, which onLayout reads to centre the
	 * label.
	 */
	private void bindDateTime(MessageItem item) {
		setShowStatusTextOnly();
		centerAlignedName = true;
		getStatusTextView().setTextAppearance(getContext(),
				R.style.chat_datetime_label);
		getStatusTextView().setBackgroundDrawable(
				new RoundedBackground(ScreenUtils.toPixels(4),
						R.color.chat_datetime_label_background));
		getStatusTextView().setText(
				Util.getChatTime(item.getTimestampForDisplayPurposes()));
	}

	/**
	 * Picks the label style by mode: available and in-chat share one style, busy and extended-away
	 * share another, and any unlisted mode falls to the offline style. The text is formatted from
	 * the buddy's display name and the lowercased mode name.
	 */
	private void bindModeChange(MessageItem item) {
		setShowStatusTextOnly();
		centerAlignedName = false;
		Mode mode = item.getModeChange();
		Context ctx = getContext();
		switch (mode) {
		case MODE_AVAILABLE:
		case MODE_IN_CHAT:
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_available);
			break;
		case MODE_AWAY:
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_away);
			break;
		case MODE_BUSY:
		case MODE_EXTENDED_AWAY:
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_busy);
			break;
		default:
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_offline);
		}
		getStatusTextView().setText(
				String.format(
						ResourceUtils.getString(R.string.format_mode_change),
						item.getBuddyAccountForModeChange().getDisplay(),
						Mode.displayName(item.getModeChange()).toLowerCase()));
	}

	/**
	 * Each event type sets both the style and the text. Only the 'a' and 'r' branches insert the
	 * buddy's display name. Any other type hides the label as well, which leaves every child
	 * hidden, so onMeasure gives the row a height of 0.
	 */
	private void bindChatRoomEvent(MessageItem item) {
		setShowStatusTextOnly();
		centerAlignedName = false;
		Context ctx = getContext();
		ChatRoomEventItemDerived event = item.getChatRoomEvent();
		switch (event.getChatRoomEventType()) {
		case 'a':
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_available);
			getStatusTextView().setText(
					String.format(
							ResourceUtils.getString(R.string.format_joined_chat),
							event.getBuddyAccount().getDisplay()));
			break;
		case 'e':
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_offline);
			getStatusTextView().setText(
					ResourceUtils.getString(R.string.label_chat_ended));
			break;
		case 'c':
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_offline);
			getStatusTextView().setText(
					ResourceUtils.getString(R.string.label_chat_closed));
			break;
		case 'j':
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_available);
			getStatusTextView().setText(
					ResourceUtils.getString(R.string.label_chat_joined));
			break;
		case 'r':
			getStatusTextView().setTextAppearance(ctx,
					R.style.chat_status_label_offline);
			getStatusTextView().setText(
					String.format(
							ResourceUtils.getString(R.string.format_left_chat),
							event.getBuddyAccount().getDisplay()));
			break;
		default:
			getStatusTextView().setVisibility(GONE);
			break;
		}
	}

	/**
	 * Reads the preference on every call, so a change shows on the next bind of each row.
	 */
	private int getIconVisibility() {
		return Preferences.showBuddyIcon() ? VISIBLE : GONE;
	}

	/**
	 * Outgoing messages are right-aligned with the user's own icon. Incoming messages are
	 * left-aligned with the sender's icon, and group chats also show the sender's name in the
	 * status label. A missing icon falls back to NO_ICON_RESOURCE. bubbleBackground.update gets
	 * true for incoming and false for outgoing.
	 */
	private void bindNormalMessage(MessageItem item) {
		final InstantMessage msg = item.getMessage();
		mMessage.setBackgroundResource(0);

		if (iconView.getVisibility() != getIconVisibility())
			iconView.setVisibility(getIconVisibility());
		if (mMessage.getVisibility() != VISIBLE)
			mMessage.setVisibility(VISIBLE);
		if (bubbleBackground.getVisibility() != VISIBLE)
			bubbleBackground.setVisibility(VISIBLE);

		centerAlignedName = false;

		if (msg.isOutgoing()) {
			leftAligned = false;
			Bitmap icon = msg.getUserAccount().iconForDisplay();
			if (icon != null) {
				iconView.setImageBitmap(icon);
			} else {
				iconView.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
			}
			hideStatusTextView();
			bubbleBackground.update(false);
		} else {
			leftAligned = true;
			BuddyAccount from = msg.getBuddyAccount();
			Bitmap icon = from.iconForDisplay();
			if (icon != null) {
				iconView.setImageBitmap(icon);
			} else {
				iconView.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
			}
			if (msg.isGroupChatMessage()) {
				getStatusTextView().setVisibility(VISIBLE);
				getStatusTextView().setText(from.getDisplay());
				getStatusTextView().setTextAppearance(getContext(),
						R.style.chat_name_label);
			} else {
				hideStatusTextView();
			}
			bubbleBackground.update(true);
		}
		// This must come before layoutMessage, which reads currentIMData and returns at once while
		// it is null.
		setCurrentMessage(msg);
		layoutMessage();
	}

	/**
	 * When the transfer has no display image, an image transfer starts an asynchronous load and
	 * the generic file icon is returned for now. chatImageLoaded later calls this again to swap in
	 * the result.
	 */
	private Drawable getFileDisplayImage(FileTransfer ftMessage) {
		Drawable d = ftMessage.getFileDisplayImage();
		if (d == null) {
			if (ftMessage.isImage())
				loadImage(ftMessage);

			d = ResourceUtils.getDrawableForResource(R.drawable.file_unknown);
		}
		return d;
	}

	/**
	 * Fills in the content for the message in currentIMData. It is called from bindNormalMessage,
	 * after outgoing-state notifications, and after a rejected transfer. A status icon id left at
	 * 0 hides the icon; any other id shows that drawable.
	 */
	private void layoutMessage() {
		if (currentIMData != null) {
			int msgStatusImgId = 0;
			final InstantMessage msg = (InstantMessage) currentIMData[0];
			OnClickListener clickListener = null;

			if (msg instanceof FileTransfer) {
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "binding File Transfer message");
				}
				final FileTransfer ftMessage = (FileTransfer) msg;
				// This padding is in raw pixels, unlike the dp-converted padding used elsewhere.
				mMessage.setCompoundDrawablePadding(5);

				Drawable d = getFileDisplayImage(ftMessage);
				mMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null,
						null);
				mMessage.setClickable(true);
				// The transfer travels in the view tag, and the listener reads it back from the
				// clicked view.
				mMessage.setTag(ftMessage);
				mMessage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final FileTransfer ftMessage = (FileTransfer) v
								.getTag();
						fileTransferClick(ftMessage);
					}
				});

					// loadImage tests shouldLoadChatImage again itself before doing any work.
					if (ftMessage.shouldLoadChatImage()) {
						// load the image
						loadImage(ftMessage);
					}

				mMessage.setText(ftMessage.getText());

				// Only the error state gets an icon here. clickListener stays null for transfers,
				// so their status icon has no click action.
				if (ftMessage.isErrorState()) {
					msgStatusImgId = R.drawable.msg_send_failed;
				}

			} else {
				// error is true for both send failure and confirmation failure. Tapping the bubble
				// then offers to resend, and the cancel runnable is empty so that choice only
				// closes the dialog.
				final boolean error = msg.isSendOrConfirmationFailure();
				if (error) {
					mMessage.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					mMessage.setClickable(true);
					mMessage.setTag(msg);

					clickListener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							Runnable okListener = new Runnable() {
								public void run() {
									getChatFragment().resendMessage(msg);
								}
							};

							Runnable cancelListener = new Runnable() {
								public void run() {
								}
							};

							// Only the confirmation-failed state uses the confirm-error title; any
							// other failure uses the send-error title.
							String title = msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateConfirmationFailed ? ResourceUtils
									.getString(R.string.alert_dialog_title_resend_confirm_error)
									: ResourceUtils
											.getString(R.string.alert_dialog_title_resend_send_error);
							// This local msg is the dialog text. okListener above was declared
							// before it, so it still resends the outer InstantMessage.
							String msg = ResourceUtils
									.getString(R.string.alert_dialog_msg_resend);
							String cancel = ResourceUtils
									.getString(R.string.no);
							String ok = ResourceUtils.getString(R.string.yes);

							GUIUtil.showOkCancelDialog(title, msg,
									(Activity) getContext(), ok, okListener,
									cancel, cancelListener);
						}
					};
					mMessage.setOnClickListener(clickListener);
				} else {
					// toggle the chat input when chat history is clicked.

					mMessage.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					mMessage.setClickable(false);
					mMessage.setTag(null);

					// View.setOnClickListener marks the view clickable again, so taps on history
					// bubbles still reach toggleChatInputBubble.
					mMessage.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							((HomeActivity) getContext())
									.toggleChatInputBubble();
						}
					});

				}

				mMessage.setLongClickable(true);
				// The bubble is highlighted at once, and the menu appears 500ms later. The dismiss
				// listener removes the highlight. Returning true consumes the long press so no
				// click follows.
				mMessage.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						bubbleBackground.highlight(true);
						PelroriaIM.getInstance().getHandler()
								.postDelayed(new Runnable() {
									@Override
									public void run() {
										AlertDialog alert = showMessageContextMenu(
												error, msg);
										alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(
													DialogInterface dialog) {
												bubbleBackground
														.highlight(false);
											}
										});
									}
								}, 500);

						return true;
					}
				});

				mMessage.setText(formatMessage(msg), msg.getService());

				// Maps the outgoing state to an icon. A confirmed message shows its icon only
				// while currentIMData[1] is true, which notificationReceived sets on the change to
				// confirmed. Re-binding an already confirmed message shows no icon.
				if (msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateSent) {
					msgStatusImgId = R.drawable.msg_sent;
				} else if (msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateSendFailed) {
					msgStatusImgId = R.drawable.msg_send_failed;
				} else if (msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateConfirmationFailed) {
					msgStatusImgId = R.drawable.msg_confirm_failed;
				} else if (msg.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateConfirmed) {
					if ((Boolean) currentIMData[1]) {
						msgStatusImgId = R.drawable.msg_confirmed;
					}
				}

				// Link spans are added after setText because they apply to the text already set;
				// getMessageLinks returns them.
				Linkify.addLinks(mMessage, Linkify.ALL);
				Util.addTwitterLinks(mMessage);
			}

			if (msgStatusImgId == 0) {
				hideMessageStatusView();
			} else {
				getMessageStatusView().setVisibility(VISIBLE);
				getMessageStatusView().setImageResource(msgStatusImgId);
				// The status icon shares the bubble's resend listener only for failed text
				// messages; otherwise it receives null.
				getMessageStatusView().setOnClickListener(clickListener);
			}

			// Fades the confirmed icon after a 1000ms start offset, then hides it.
			if ((Boolean) currentIMData[1]) {
				// confirmed message. just cool it with animation
				Animation fadeAnimation = AnimationUtils.loadAnimation(
						getContext(), R.anim.msg_confirm_fade);
				fadeAnimation.setStartOffset(1000);
				fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideMessageStatusView();
						// The row may have been rebound while the animation ran, so the flag is
						// cleared only if the same message instance is still shown.
						if (currentIMData != null
								&& currentIMData[0] == msg) {
							currentIMData[1] = false;
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				getMessageStatusView().startAnimation(fadeAnimation);
			}

			invalidate();
		}
	}

	/**
	 * Copy is always at index 0 and resend is added as index 1 only for failed messages, so the
	 * which values in the click handler line up with the list.
	 */
	private AlertDialog showMessageContextMenu(final boolean error,
			final InstantMessage msg) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getContext());

		ArrayList<String> items = new ArrayList<String>(1);
		items.add(ResourceUtils.getString(R.string.menu_copy));

		if (error) {
			items.add(ResourceUtils.getString(R.string.menu_resend));
		}

		adb.setItems(items.toArray(new String[items.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:// copy
							ClipboardManager mClipboardManager = (ClipboardManager) PelroriaIM
									.getInstance().getSystemService(
											Context.CLIPBOARD_SERVICE);
							if (mClipboardManager != null) {
								mClipboardManager.setText(msg.getText());
							}

							break;
						case 1:// resend
							getChatFragment().resendMessage(msg);
							break;
						}
					}
				});

		// Returns the shown dialog so the caller can attach the dismiss listener that removes the
		// bubble highlight.
		return adb.show();
	}

	// ///////////////////////////////////////////////////////////////////////
	// Notification callbacks
	public void notificationReceived(IncomingNotification notification) {
		// Handles two independent cases. For a file-transfer state change, the loading flag is
		// cleared, and when getFileTransferState returns 4 and a thumbnail is wanted, the image
		// loads and this view unsubscribes from that transfer.
		if (notification.getType() == Type.FILE_TRANSFER_STATE_CHANGE) {
			final FileTransfer ftMsg = (FileTransfer) notification.getSender();
			ftMsg.setLoadingChatImg(false);
			if (ftMsg.shouldLoadChatImage()) {
				if (ftMsg.getFileTransferState() == 4) {
					loadImage(ftMsg);
					NotificationCenter.sharedCenter().unregisterNotification(
							Type.FILE_TRANSFER_STATE_CHANGE, ftMsg, this);
				}
			}
		}

		// Senders are compared by identity, so only the exact message instance this row is bound
		// to triggers a refresh.
		if (currentIMData != null
				&& (notification.getType() == Type.NOTIFICATION_CHAT_MESSAGE_OUTGOING_STATE_CHANGE && notification
						.getSender() == currentIMData[0])) {
			InstantMessage currentMessage = (InstantMessage) currentIMData[0];

			if (currentMessage.isOutgoing()) {
				if (currentMessage.getOutgoingMessageState() == InstantMessage.OutgoingMessageState.OutgoingMessageStateConfirmed) {
					// Arms the one-time confirmed icon and fade in layoutMessage.
					currentIMData[1] = true; // animate
				}

				// layoutMessage runs later on the application handler rather than inside the
				// notification callback.
				PelroriaIM.getInstance().getHandler().post(new Runnable() {
					public void run() {
						layoutMessage();
					}
				});

			}
		}
	}

	/**
	 * Always drops the previous subscription before replacing the data, so a row never listens for
	 * more than one message. Only outgoing messages whose state is not yet final are subscribed,
	 * because only those can still change state.
	 */
	private void setCurrentMessage(InstantMessage msg) {
		if (currentIMData != null) {
			NotificationCenter
					.sharedCenter()
					.unregisterNotification(
							Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_OUTGOING_STATE_CHANGE,
							currentIMData[0], this);
		}

		currentIMData = msg == null ? null : new Object[] { msg, false };
		if (msg != null && msg.isOutgoing() && !msg.isOutgoingStateFinal()) {
			NotificationCenter
					.sharedCenter()
					.registerNotification(
							Notifiable.Type.NOTIFICATION_CHAT_MESSAGE_OUTGOING_STATE_CHANGE,
							msg, this);
		}
	}

	/**
	 * An incoming transfer still waiting on a request first needs writable storage, then an
	 * accept/reject dialog. On accept, both the chat fragment and this view subscribe to its state
	 * changes; on reject, the transfer is denied and the row is refreshed. Anything else opens the
	 * local file when it has a URI, or otherwise downloads from the link URL when that is
	 * non-empty.
	 */
	private void fileTransferClick(final FileTransfer fileTransfer) {
		if (fileTransfer.isIncoming() && fileTransfer.isRequestState()) {
			if (!MediaStoreUtils.checkCanWrite()) {
				MediaStoreUtils.showNotWritableError(getFragmentActivity());
			} else {
				// The dialog title is assembled from fixed English words chosen by media type, for
				// example "Incoming Image".
				String title = "Incoming ";
				if (fileTransfer.isImage())
					title += "Image";
				else if (fileTransfer.isAudio())
					title += "Audio File";
				else if (fileTransfer.isVideo())
					title += "Video File";
				else
					title += "File";
				String msg = fileTransfer.getFileName()
						+ "\n"
						+ Util.formatFileLength(fileTransfer
								.getLength());
				String no = ResourceUtils.getString(R.string.reject);
				String yes = ResourceUtils.getString(R.string.accept);

				Runnable onAccept = new Runnable() {
					public void run() {
						fileTransfer.acceptReceiveFile();
						NotificationCenter.sharedCenter().registerNotification(
								Type.FILE_TRANSFER_STATE_CHANGE,
								fileTransfer, getChatFragment());
						NotificationCenter.sharedCenter().registerNotification(
								Type.FILE_TRANSFER_STATE_CHANGE,
								fileTransfer, MessageItemView.this);
					}
				};
				Runnable onReject = new Runnable() {
					public void run() {
						fileTransfer.denyReceiveFile();
						layoutMessage();
					}
				};
				GUIUtil.showOkCancelDialog(title, msg, (Activity) getContext(),
						yes, onAccept, no, onReject);
			}
		} else {
			// try opening it here.
			Uri url = fileTransfer.getFileUri();
			if (url != null) {
				openFileLocalUrl(fileTransfer);
			} else {
				String link = fileTransfer.getLinkUrl();
				if (Log.debugEnabled()) {
					Log.d(LOG_TAG, "Download Link: " + link);
				}
				if (TextUtils.isNotEmpty(link)) {
					downloadFile(fileTransfer, link, fileTransfer.getFileName());
				}
			}
		}
	}

	/**
	 * Sets the loading flag, then tries the bitmap cache. On a miss, it asks BitmapUtils to resize
	 * the file asynchronously. On success the bitmap is cached, stored on the transfer, and pushed
	 * to the row through chatImageLoaded. The flag is cleared on a cache hit, or once non-empty
	 * bytes arrive whether or not they decode.
	 */
	private void loadImage(final FileTransfer fileTransfer) {
		if (fileTransfer.shouldLoadChatImage()) {
				fileTransfer.setLoadingChatImg(true);
			} else {
				return;
			}
		
		final String filePath = fileTransfer.getFilePath();

		if (Log.debugEnabled()) {
			Log.d(LOG_TAG, "loading image for filePath=" + filePath);
		}

		Bitmap bitmap = ExternalImage
				.getBitmapForCacheKey(getBitmapCacheKey(filePath));
		if (bitmap != null) {
			fileTransfer.setChatImage(new BitmapDrawable(bitmap));
			chatImageLoaded(fileTransfer);
			fileTransfer.setLoadingChatImg(false);
		} else if (TextUtils.isNotEmpty(filePath)) {
			BitmapUtils.BitmapResizedListener listener = new BitmapUtils.BitmapResizedListener() {

				@Override
				public void bitmapResized(byte[] resizedBytes) {
					if (resizedBytes != null && resizedBytes.length > 0) {
						Bitmap bitmap = BitmapUtils
								.getBitmapFromBytes(resizedBytes);
						if (bitmap != null) {
							ExternalImage.cache(getBitmapCacheKey(filePath),
									bitmap);
							fileTransfer.setChatImage(new BitmapDrawable(bitmap));
							chatImageLoaded(fileTransfer);
						}
						fileTransfer.setLoadingChatImg(false);
					} else {
						if (Log.errorEnabled()) {
							Log.e(LOG_TAG, "loadImage, image empty");
						}
					}
				}

			};

			// Thumbnails target half the narrower screen dimension; for example, a 720px minimum
			// width gives 360.
			BitmapUtils.resizeBitmap(filePath,
					ScreenUtils.getMinScreenWidth() / 2, listener);
		}
	}

	/**
	 * The prefix separates these chat thumbnails in the ExternalImage cache from other entries for
	 * the same path; for example, "a.jpg" becomes "cm_a.jpg".
	 */
	private String getBitmapCacheKey(final String bitmapPath) {
		return "cm_" + bitmapPath;
	}

	private void chatImageLoaded(final FileTransfer fileTransfer) {
		if (Log.debugEnabled()) {
			Log.d(LOG_TAG, "Chat image loaded.");
		}
		// The resize finishes asynchronously and the row may have been rebound meanwhile, so the
		// drawable is updated only if this transfer is still shown.
		if (currentIMData == null || currentIMData[0] != fileTransfer) {
			return;
		}
		Drawable d = getFileDisplayImage(fileTransfer);
		mMessage.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}

	/**
	 * A missing file produces an error message. A voice note puts its URI and a file_name extra
	 * into the host activity's intent before showing VoiceNoteDialogFragment. Other files go to
	 * Util.viewFile with their MIME type, and any exception shows an error.
	 */
	private void openFileLocalUrl(FileTransfer fileTransfer) {
		File file = new File(fileTransfer.getFilePath());
		if (!file.exists()) {
			getFragmentActivity()
					.getMessageView()
					.showError(
							"Sorry, could not find this file. Was it moved or deleted? Is the SD Card mounted?");
		} else if (fileTransfer.isVoiceNote()) {
			PelroriaFragmentActivity frag = getFragmentActivity();
			frag.getIntent().setData(fileTransfer.getFileUri());
			frag.getIntent().putExtra("file_name", fileTransfer.getFileName());
			VoiceNoteDialogFragment vnf = new VoiceNoteDialogFragment();
			vnf.show(frag.getSupportFragmentManager(), "voice_note_dialog");
		} else {
			try {
				Util.viewFile((Activity) getContext(),
						fileTransfer.getFileUri(),
						fileTransfer.getMimeType());
			} catch (Exception e) {
				getFragmentActivity().getMessageView().showError(
						"Sorry, could not view this file.");
			}
		}
	}

	/**
	 * Downloads into an ft directory under the app's files directory, creating it if needed, and
	 * returns false if that fails. A cancelable indeterminate progress dialog stays up until the
	 * response handler finishes. Otherwise the result of HttpConnection.getFromHttpUrl is
	 * returned.
	 */
	private boolean downloadFile(final FileTransfer ftMsg,
			final String remoteUrl, String fileName) {
		final Context ctx = getContext();
		String label = ResourceUtils.getString(R.string.alert_dialog_file_download);
		String msg = ResourceUtils.getString(R.string.alert_dialog_file_download_wait_msg);

		final File fileDir = ctx.getFilesDir();
		final File ftDir = new File(fileDir, "ft");
		if (!ftDir.exists()) {
			boolean made = ftDir.mkdir();
			if (!made) {
				GUIUtil.showError(R.string.alert_dialog_file_download,
						R.string.alert_dialog_openfile_error_createtempdir, ctx);
				return false;
			}
		}

		final ProgressDialog dialog = ProgressDialog
				.show(ctx, label, msg, true, true);
		HttpConnection.HttpResponseHandler handler = new HttpConnection.HttpResponseHandler() {

			public void responseReceived(final HttpResponse response) {
				try {
					// The whole response body is read into memory and then written to a unique
					// file in ft. The new path is saved with the message before any UI work.
					final File tmpFile = ftMsg.getUniqueFile(ftDir);
					FileOutputStream fos = new FileOutputStream(tmpFile);
					final HttpEntity entity = response.getEntity();
					byte[] data = EntityUtils.toByteArray(entity);
					fos.write(data);
					fos.close();
					ftMsg.setFilePath(tmpFile.getPath());
					MessageDataSource.saveMessage(ftMsg);

					// View.post runs the dialog and UI work on the main thread. It loads the
					// thumbnail when wanted and opens the file once a URI exists.
					post(new Runnable() {
						public void run() {
							try {
								if (dialog != null) {
									dialog.cancel();
								}

								if (ftMsg.shouldLoadChatImage()) {
									loadImage(ftMsg);
								}

								if (ftMsg.getFileUri() != null) {
									openFileLocalUrl(ftMsg);
								}
							} catch (Exception e) {
								if (Log.errorEnabled()) {
									Log.e(LOG_TAG,
											"Exception while cancelling dialog",
											e);
								}
							}
						}
					});
				} catch (final Exception e) {
					if (Log.errorEnabled()) {
						Log.e(LOG_TAG, "Exception while handling http response",
								e);
					}
					post(new Runnable() {
						public void run() {
							try {
								if (dialog != null) {
									dialog.cancel();
								}
								GUIUtil.showError(
										R.string.alert_dialog_openfile,
										e.getMessage(), ctx);
							} catch (Exception e2) {
								if (Log.errorEnabled()) {
									Log.e(LOG_TAG,
											"Exception while cancelling dialog",
											e2);
								}
							}
						}
					});
				}
			}

			// Transport errors get the same cleanup as failures during response handling: the
			// dialog is cancelled and the exception message is shown.
			public void handleError(int erroCode, final Exception e) {
				if (Log.errorEnabled()) {
					Log.e(LOG_TAG, "Error code " + erroCode, e);
				}

				post(new Runnable() {
					public void run() {
						try {
							if (dialog != null) {
								dialog.cancel();
							}
							GUIUtil.showError(R.string.alert_dialog_openfile,
									e.getMessage(), ctx);
						} catch (Exception e2) {
							Log.e(LOG_TAG,
									"Exception while cancelling dialog", e);
						}
					}
				});
			}

		};

		return HttpConnection.getFromHttpUrl(remoteUrl, true, handler);
	}

	/**
	 * Normalises line endings to \n. "\r\n" must be replaced before lone '\r', otherwise "a\r\nb"
	 * would become "a\n\nb"; in this order, "a\r\nb\rc" becomes "a\nb\nc".
	 */
	private String formatMessage(InstantMessage msg) {
		String text = msg.getText().toString();

		if (text != null && text.indexOf('\r') != -1) {
			text = text.replace("\r\n", "\n").replace('\r', '\n');
		}

		if (msg.isOutgoing()) {
			msg.getUserAccount().getDisplay();
		} else {
			msg.getBuddyAccount().getDisplay();
		}

		return text;
	}

}
