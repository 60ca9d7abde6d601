package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelroria.im.model.StatusRow;
import com.pelroria.im.model.UserAccount;

/**
 * A row of the account list (one account, or the group row of all accounts): a vertical layout into which
 * AccountListFragment folds the status list below the row's status line.
 */
public abstract class AccountListView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public AccountListView(Context context) {
		super(context);
	}

	public AccountListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract UserAccount getAccount();

	public abstract ImageView getStatusArrowView();

	public abstract int getStatusListInsertIndex();

	public abstract void showUpdatingStatus(String text, StatusRow row);

	public abstract void accountStatusChanged();
}
