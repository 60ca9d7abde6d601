/*
 * Shows one user account as a row with avatar, display name, service name and current status, and
 * forwards taps to a Listener that edits the account or manages its status list. onFinishInflate
 * binds the child views; init then stores the account and listener and fills every part, so it
 * must come after inflation and before any click. showAccountStatus stores the shown status as a
 * StatusRow tag on the status row, and the click handlers read that tag back. A status request
 * disables the row and shows a spinner until accountStatusChanged sees the account reach that
 * status, or has waited once.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.Mode;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.TextUtils;

public class AccountListItemView extends AccountListView {

	public interface Listener {
		public void editAccount(UserAccount account);
		public void showStatusList(UserAccount account);
		public void updateCustomStatus(UserAccount account, StatusRow distinguish_row, boolean edit);
		public void hideStatusList(UserAccount account, boolean fadeout);
		public void toggleStatusList(UserAccount account);
		public String statusSelected(UserAccount account, Mode mode, String status_message);
	}

	private Listener listener;
	
	/**
	 * Account this row displays; set by init and used by every later method.
	 */
	private UserAccount account;

	private LayoutInflater inflater;

	private RelativeLayout account_layout;
	private RelativeLayout status_layout;
	private TextView status_text;
	private ImageView status_image;
	private ImageView status_arrow;
	private ImageView status_spin;
	private FrameLayout spin_status_outer;
	private FrameLayout arrow_image_layout;
	private ImageView avatar_view;
	
	/**
	 * Status as last displayed, also stored as the status row's tag.
	 */
	private StatusRow currentStatus;
	/**
	 * Status requested through showUpdatingStatus; cleared when accountStatusChanged stops waiting
	 * for it.
	 */
	private StatusRow newStatus;

	/**
	 * Constructor used when the view is view is instantiated from code, not from a layout file.
	 */
	public AccountListItemView(Context context) {
    	super(context);		
	}
	
	/**
	 * Constructor used when the view is instantiated from a layout file.
	 */
	public AccountListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();		

		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		account_layout = (RelativeLayout)findViewById(R.id.account_layout);		
		
		status_layout = (RelativeLayout)findViewById(R.id.status_layout);
		status_text = (TextView)findViewById(R.id.status_text);
		status_image = (ImageView)findViewById(R.id.status_image);
		status_arrow = (ImageView)findViewById(R.id.status_arrow);
		status_spin = (ImageView)findViewById(R.id.status_spin);
		spin_status_outer = (FrameLayout)findViewById(R.id.spin_status_outer);
		arrow_image_layout = (FrameLayout)findViewById(R.id.arrow_image_layout);
		
		avatar_view = (ImageView)findViewById(R.id.avatar);
		
		status_layout.setOnClickListener(this);
		status_layout.setOnLongClickListener(this);
		
		status_layout.setBackgroundDrawable(new SelectBackground(R.color.status_list_background));     	
	}

	public ImageView getStatusArrowView() {
		return status_arrow;
	}

	public int getStatusListInsertIndex() {
		return indexOfChild(status_layout)+1;
	}

	public UserAccount getAccount() {
		return this.account;
	}
	
	public void init(UserAccount _account, Listener _listener) {
		account = _account;
		listener = _listener;

		// Tags the account row with its account, so that row's tag is non-null, which onLongClick
		// requires before it calls editAccount.
		account_layout.setTag(account);
	
		updateIcon();
		updateInfo();
		
		TextView serviceTextView = (TextView)findViewById(R.id.service_text);
		serviceTextView.setText(Service.displayName(account.getService()));
	
		showAccountStatus();
	}

	private void showAccountStatus() {
    	status_image.setImageResource(ResourceUtils.getModeIconResource(account));
    	status_text.setText(ResourceUtils.getStatusMessageOrMode(account));
		arrow_image_layout.setVisibility(View.VISIBLE);

		// use what's getting displayed
		String status_message = TextUtils.isEmpty(account.getStatusMessage()) ? null : account.getStatusMessage();
		currentStatus = new StatusRow(account.getMode(), status_message, status_message!=null ? true : false);
		
		status_layout.setTag(currentStatus);
	}

    @Override
    public void onClick(View v) {
    	// Taps on the account row edit the account; any other view toggles the status list only
    	// when it is tagged with a StatusRow, as showAccountStatus does for the status row.
    	if (v.getId()==R.id.account_layout) {
    		listener.editAccount(account);
    	} else if (v.getTag()!=null && v.getTag() instanceof StatusRow) {
    		listener.toggleStatusList(account);
    	}
    }

	@Override
	public boolean onLongClick(View v) {
		// Untagged views fall through to false, leaving the long press unhandled. The status row
		// passes its tag and that tag's custom flag, so a custom status opens in edit mode.
		if (v.getTag()!=null) {
			if (v.getId()==R.id.account_layout) {
	    		listener.editAccount(account);
	    		return true;
			} else if (v.getTag() instanceof StatusRow) {
				StatusRow row = (StatusRow)v.getTag();
	    		listener.updateCustomStatus(account, row, row.isCustom());
	    		return true;
	    	} 
    	}
		
		return false;
	}
	
	@Override
	public void showUpdatingStatus(String text, StatusRow row) {
		newStatus = row;

		status_text.setText(text);
		arrow_image_layout.setVisibility(View.GONE);
		status_image.setVisibility(View.GONE);
		// Only the spinner container is shown; no animation is started here.
		spin_status_outer.setVisibility(View.VISIBLE);

		// Taps and long presses on the status row are ignored until accountStatusChanged
		// re-enables it.
		status_layout.setClickable(false);
		status_layout.setEnabled(false);
		
		// A zero-length rotation that ends at 0 degrees and is not kept replaces any animation on
		// the arrow, so the arrow shows unrotated.
		RotateAnimation rotation = new RotateAnimation(180, 0, status_arrow.getWidth()/2, status_arrow.getHeight()/2 );
		rotation.setFillAfter(false); 
		rotation.setDuration(0); 
		status_arrow.startAnimation(rotation);
	}
	
	public void updateInfo() {
		TextView nameView = (TextView)findViewById(R.id.name);
    	nameView.setText(account.getDisplay());
	}
	
	/**
	 * Uses the account's display icon when there is one, otherwise the shared no-icon resource.
	 */
	public void updateIcon() {
		Bitmap bm = account.iconForDisplay();
		if (bm != null) {
			avatar_view.setImageBitmap(bm);
		} else {
			avatar_view.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
		}
	}
	
	@Override
	public void accountStatusChanged() {
		// A null account message is passed to equalsStatus as the empty string.
		String status_message = (account.getStatusMessage()==null) ? "" : account.getStatusMessage();

		// Redraws when no request is pending or the account already has the requested mode and
		// message. Otherwise it clears the request and calls itself again with a delay of 700, and
		// that retry redraws because newStatus is then null.
		if (newStatus==null || newStatus.equalsStatus(account.getMode(), status_message)) {
			status_layout.setClickable(true);
			status_layout.setEnabled(true);
			spin_status_outer.setVisibility(View.GONE);
			status_image.setVisibility(View.VISIBLE);

			showAccountStatus();
			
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
