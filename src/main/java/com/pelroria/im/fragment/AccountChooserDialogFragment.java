/*
 * Shows a dialog with one tappable row per user account, giving its name, service and icon, and
 * reports the chosen account's key back to the target fragment. Accounts travel as keys: the list
 * constructor keeps only keys, which are saved in the instance state and resolved back to accounts
 * through the User singleton in onActivityCreated. When no keys exist, all online accounts are
 * listed instead. onCreateView must run first, because layoutView relies on the inflater and
 * container it stores.
 */
package com.pelroria.im.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.view.PelroriaDialogFragment;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

import java.util.ArrayList;
import java.util.List;

public class AccountChooserDialogFragment extends PelroriaDialogFragment implements View.OnClickListener {

    List<UserAccount> accounts;
    LayoutInflater inflater;
    ViewGroup topLayout;
    TitleBarDialogView title_bar;
    LinearLayout layout_account_chooser;
    String[] keys;

    /**
     * Used when the framework recreates the fragment; the keys then come from the saved state, or
     * the dialog lists the online accounts.
     */
    public AccountChooserDialogFragment() {
    }

    /**
     * The accounts list itself is not kept; onActivityCreated rebuilds it from these keys.
     */
    public AccountChooserDialogFragment(List<UserAccount> accounts) {
        this.keys = new String[accounts.size()];
        int i = 0;
        for (UserAccount acct :accounts) {
            this.keys[i] = acct.getKey();
            i++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        inflater = inf;
        final View view = inflater.inflate(R.layout.fragment_account_chooser, container, false);

        layout_account_chooser = (LinearLayout)view.findViewById(R.id.layout_account_chooser);
        topLayout = (ViewGroup)view.findViewById(R.id.layout);

        title_bar = (TitleBarDialogView)view.findViewById(R.id.title_bar);
        title_bar.initialize(this,getString(R.string.choose_account));
        title_bar.hideRightButton();



        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle stateToSave) {
        super.onSaveInstanceState(stateToSave);
        stateToSave.putStringArray("keys", keys);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accounts = new ArrayList<UserAccount>();
        // Saved keys replace any keys given to the constructor, so a recreated dialog shows the
        // same accounts.
        if (savedInstanceState != null) {
            keys = savedInstanceState.getStringArray("keys");
        }
        if (keys != null) {
            for (String key : keys) {
                UserAccount acct = User.getInstance().getAccount(key);
                // Keys whose account no longer exists are skipped, so the list may be shorter than
                // the keys array.
                if (acct != null) {
                    accounts.add(User.getInstance().getAccount(key));
                }
            }
        } else {
            // Only reached when no keys exist at all; an empty keys array takes the branch above
            // and yields an empty list.
            accounts = User.getInstance().getOnlineAccounts();
        }
        layoutView();
    }

    public void layoutView() {
        int count = 0;
        for (UserAccount account : accounts) {
            ++count;
            View view = inflater.inflate(R.layout.view_account_chooser,layout_account_chooser, false);
            // The account key stored as the row tag is what onClick sends back.
            view.setTag(account.getKey());
            ((TextView)view.findViewById(R.id.name)).setText(account.getDisplay());
            ((TextView)view.findViewById(R.id.service_text)).setText(Service.displayName(account.getService()));
            view.setClickable(true);
            view.setEnabled(true);
            Bitmap icon = account.iconForDisplay();
            if (icon != null) {
                ((ImageView) view.findViewById(R.id.avatar)).setImageBitmap(icon);
            } else {
                ((ImageView) view.findViewById(R.id.avatar)).setImageResource(ResourceUtils.NO_ICON_RESOURCE);
            }
            view.setBackgroundDrawable( new SelectBackground(R.color.screen_background_light));
            view.setOnClickListener(this);
            layout_account_chooser.addView(view);
            // Adds a one-pixel divider after every row except the last; with three accounts,
            // dividers follow rows one and two only.
            if (count != accounts.size()) {
                View border = new View(getActivity());
                border.setBackgroundColor(getResources().getColor(R.color.dialog_list_divider));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
                border.setLayoutParams(params);
                layout_account_chooser.addView(border);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("acct_key", (String) view.getTag());
        // Calls the target fragment's onActivityResult directly with request code 113 and the key
        // under acct_key, then closes the dialog; a target fragment must have been set beforehand.
        getTargetFragment().onActivityResult(113, android.app.Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public ViewGroup getTopLevelView() {
        return topLayout;
    }

    @Override
    public MessageView getMessageView() {
        return null;
    }
}
