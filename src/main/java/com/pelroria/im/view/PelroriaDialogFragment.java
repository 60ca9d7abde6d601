/*
 * Base class for untitled dialogs that size themselves to the screen and can raise the soft
 * keyboard on start. Subclasses supply the top-level view and the message view. onActivityCreated
 * sets the top-level view's width and, when showKeyboardOnStart was called earlier, toggles the
 * keyboard after a delay of 200.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.pelroria.im.Constants;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.controller.PelroriaFragmentActivity;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.Util;

abstract public class PelroriaDialogFragment extends DialogFragment implements Constants {

	/**
	 * Set by showKeyboardOnStart and read only in onActivityCreated, so it must be set before that
	 * point.
	 */
	private boolean showKeyboardOnStart;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, Util.getDialogTheme());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
 
    	// get max screen width, but not wider than a pre-defined value
    	int screenWidth = ScreenUtils.getMinScreenWidth();
    	screenWidth = Math.min(screenWidth, ScreenUtils.SCREEN_MAX_DIALOG_WIDTH);

    	// If the minimum screen width were 480 and the cap 600, the width would stay 480 and the
    	// dialog would get 480 minus toPixels(20); a width above the cap is cut to the cap first.
    	getTopLevelView().getLayoutParams().width = screenWidth-ScreenUtils.toPixels(20);

    	if (showKeyboardOnStart) {
	    	PelroriaActivityInterface activity = getPelroriaActivity();
	    	activity.runOnUiThreadDelayed(new Runnable() {
	    		 public void run() {
    	    		 toggleKeyboard();
	    		 }
	    	}, 200);
    	}
    }
    
    abstract public MessageView getMessageView();
    abstract public ViewGroup getTopLevelView();
    
    protected void showKeyboardOnStart() {
    	showKeyboardOnStart = true;
    }
    
    public PelroriaActivityInterface getPelroriaActivity() {
    	return (PelroriaActivityInterface)getActivity();
    }
    
    public PelroriaFragmentActivity getFragmentActivity() {
    	return (PelroriaFragmentActivity)getActivity();
    }

	protected void hideKeyboard() {
			// Acts only while the fragment is added to an activity and not detached.
			if (!isDetached() && isAdded() && getActivity()!=null) {
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(getTopLevelView().getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
			}
	}
    
    public void toggleKeyboard() { 
    	 if (!isDetached() && isAdded() && getActivity()!=null) {
    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    		if (imm != null) imm.toggleSoftInput(0, 0);
    	}
    }

    @Override
    public void dismiss() {
    	// Any exception from the base dismiss is caught and dropped, so callers never see a failed
    	// dismiss.
    	try {
    		super.dismiss();
    	} catch (Exception e) { }
    }
    
}
