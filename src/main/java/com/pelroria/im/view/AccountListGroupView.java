/*
 * Shows one summary row for all user accounts together: how many are online, plus the overall
 * status. Its status row opens the status list or a custom-status editor through a Listener.
 * onFinishInflate binds the child views, and init then stores the listener and fills both texts,
 * so init must follow inflation. When a status change is requested, showUpdatingStatus swaps the
 * icon for a spinner and disables the row. accountStatusChanged later restores the row, but its
 * first call after a request waits once before redrawing, so the updating text stays visible.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.ResourceUtils;

import java.util.List;

public class AccountListGroupView extends AccountListView {

	/**
	 * Callbacks to the owner of this view; this group view passes null wherever an account is
	 * expected, since it stands for every account at once.
	 */
	public interface Listener {
		public void showStatusList(UserAccount account);
		public void updateCustomStatus(UserAccount account, StatusRow distinguish_row, boolean edit);
		public void hideStatusList(UserAccount account, boolean fadeout);
		public void toggleStatusList(UserAccount account);
		public String statusSelected(UserAccount account, Mode mode, String status_message);
	}

	private Listener listener;
	
	private TextView account_info;	
	private RelativeLayout status_layout;
	private TextView status_text;
	private ImageView status_image;
	private ImageView status_arrow;
	private ImageView status_spin;
	private FrameLayout spin_status_outer;
	private FrameLayout arrow_image_layout;
	
	/**
	 * Overall status last drawn by showStatus; a long press hands this row to the listener.
	 */
	private StatusRow statusRow;
	/**
	 * Row given to showUpdatingStatus; while it is non-null, the next accountStatusChanged call
	 * only clears it and reschedules instead of redrawing.
	 */
	private StatusRow newStatus;

	/**
	 * Constructor used when the view is view is instantiated from code, not from a layout file.
	 */
	public AccountListGroupView(Context context) {
    	super(context);		
	}
	
	/**
	 * Constructor used when the view is instantiated from a layout file.
	 */
	public AccountListGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Position just after the status row among this layout's direct children, where a status list
	 * can be inserted; if status_layout is not a direct child, indexOfChild gives -1 and the
	 * result is 0.
	 */
	public int getStatusListInsertIndex() {
		return indexOfChild(status_layout)+1;
	}

	/**
	 * Always null, matching the null account this view passes to its listener.
	 */
	public UserAccount getAccount() { return null; }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		
		
		account_info = (TextView)findViewById(R.id.account_info);
		
		status_layout = (RelativeLayout)findViewById(R.id.status_layout);
		status_text = (TextView)findViewById(R.id.status_text);
		status_image = (ImageView)findViewById(R.id.status_image);
		status_arrow = (ImageView)findViewById(R.id.status_arrow);
		status_spin = (ImageView)findViewById(R.id.status_spin);
		spin_status_outer = (FrameLayout)findViewById(R.id.spin_status_outer);
		arrow_image_layout = (FrameLayout)findViewById(R.id.arrow_image_layout);
		
		// The view itself handles taps and long presses on the status row.
		status_layout.setOnClickListener(this);
		status_layout.setOnLongClickListener(this);
		
		status_layout.setBackgroundDrawable(new SelectBackground(R.color.status_list_background));     	
	}

	public ImageView getStatusArrowView() {
		return status_arrow;
	}

	public void init(Listener _listener) {
		listener = _listener;

		showAccountInfo();
		showStatus();
	}
	
	/**
	 * Builds the summary from the online and total account counts. For example, 0 of 3 online
	 * gives 3 with the accounts and offline strings, 3 of 3 gives 3 with the online string, and 1
	 * of 3 gives "1 of 3" with the online string. With no accounts at all, the first branch
	 * applies.
	 */
	private void showAccountInfo() {
		List<UserAccount> online_accounts = User.getInstance().getOnlineAccounts();
		List<UserAccount> all_accounts = User.getInstance().getAllUserAccounts();
		String accounts = getContext().getString(R.string.accounts);
		String msg;
		if (online_accounts.size()==0) {
			msg = all_accounts.size()+" "+accounts+" "+getContext().getString(R.string.offline);	
		} else if (online_accounts.size()==all_accounts.size()) {
			msg = all_accounts.size()+" "+accounts+" "+getContext().getString(R.string.online);
		} else {
			msg = online_accounts.size()+" of "+all_accounts.size()+" "+accounts+" "+getContext().getString(R.string.online);
		}
		account_info.setText(msg);
	}

	private void showStatus() {
		statusRow = User.getInstance().getOverallStatusRow();
		
		// Falls back to the mode's display name only when the message is null, so an empty message
		// shows as empty text.
		String status = (statusRow.getStatusMessage()==null) ? Mode.displayName(statusRow.getMode()) : statusRow.getStatusMessage();
		
		status_image.setImageResource(ResourceUtils.getModeIconResource(statusRow.getMode()));
		status_text.setText(status);
		
		arrow_image_layout.setVisibility(View.VISIBLE);
		
		// Clears any tag on the status row; this view's click handlers do not read it.
		status_layout.setTag(null);
	}

	@Override
	public void onClick(View v) {
		listener.toggleStatusList(null);
	}

	@Override
	public boolean onLongClick(View v) {
		listener.updateCustomStatus(null, statusRow, false);
		return true;
	}

	@Override
	public void showUpdatingStatus(String text, StatusRow row) {
		newStatus = row;

		status_text.setText(text);
		arrow_image_layout.setVisibility(View.GONE);
		status_image.setVisibility(View.GONE);
		spin_status_outer.setVisibility(View.VISIBLE);
		// Starts the spin only when none is attached, so repeated update calls do not restart it.
		if (status_spin.getAnimation()==null) {
			Animation spin = AnimationUtils.loadAnimation(getContext(), R.anim.spin);
			status_spin.startAnimation(spin);
		}
		// Taps on the status row are ignored until accountStatusChanged re-enables it.
		status_layout.setClickable(false);
		status_layout.setEnabled(false);

		// A zero-length rotation that ends at 0 degrees and is not kept afterwards replaces any
		// animation on the arrow, so the arrow shows unrotated.
		RotateAnimation rotation = new RotateAnimation(180, 0, status_arrow.getWidth()/2, status_arrow.getHeight()/2 );
		rotation.setFillAfter(false); 
		rotation.setDuration(0); 
		status_arrow.startAnimation(rotation);
	}

	@Override
	public void accountStatusChanged() {
		// The first call after a request clears newStatus and runs again with a delay of 700. That
		// second call finds newStatus null and restores the row: spinner hidden, icon shown, both
		// texts redrawn.
		if (newStatus==null) {
			status_layout.setClickable(true);
			status_layout.setEnabled(true);
			spin_status_outer.setVisibility(View.GONE);
			status_image.setVisibility(View.VISIBLE);
			
			showStatus();
			showAccountInfo();

		} else {
			newStatus = null;

			// leave status message for a bit before switching	
	    	PelroriaIM.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					accountStatusChanged();
				}
			}, 700);
		}
	}
	
}
