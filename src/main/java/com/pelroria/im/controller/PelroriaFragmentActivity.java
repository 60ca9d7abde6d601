/*
 * Gives the fragment screens the app's shared lifecycle. While resumed, the activity is the app's
 * active one, its notification registrations are in place, and the network message check has run;
 * onPause undoes the registrations and clears the active activity. Starting and finishing screens
 * suppress transition animations. Helpers cover delayed UI work, clearing the fragment back stack
 * and the soft keyboard.
 */
package com.pelroria.im.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.InputMethodManager;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.NotificationRegistration;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.view.TitleBarChatView;
import com.pelroria.im.view.TitleBarStandardView;

import java.util.TimerTask;

/**
 * Base of the fragment screens (HomeActivity, WelcomeActivity): the counterpart of PelroriaActivity.
 */
public abstract class PelroriaFragmentActivity extends FragmentActivity implements Constants, PelroriaActivityInterface {
    /**
     * True only between onResume and onPause; read through isActive.
     */
    protected boolean active;
    /**
     * The support fragment manager, set in onCreate; null before it.
     */
    protected FragmentManager mgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mgr = getSupportFragmentManager();
    }

    /**
     * Subclasses return the notifications to receive while resumed; the default is none.
     */
    protected NotificationRegistration[] notificationRegistrations() {
        return new NotificationRegistration[0];
    }

    public abstract TitleBarStandardView showStandardTitleBar();

    public abstract TitleBarChatView showChatTitleBar();

    public void showAd() {
    }

    public void hideAd() {
    }

    @Override
    public void onResume() {
        super.onResume();
        PelroriaIM.getInstance().setActiveActivity( this );
        active = true;

        for( NotificationRegistration notification : notificationRegistrations() ){
            NotificationCenter.sharedCenter().registerNotification( notification );
        }

        NetworkState.checkShowMessage( this );
    }

    @Override
    public void onPause() {
        super.onPause();

        // notificationRegistrations() is called again here, so what gets unregistered is what this
        // second call returns.
        for( NotificationRegistration notification : notificationRegistrations() ){
            NotificationCenter.sharedCenter().unregisterNotification( notification );
        }

        active = false;
        PelroriaIM.getInstance().setActiveActivity( null );
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void runOnUiThreadDelayed( final Runnable runnable, int delay ) {
        // The app timer waits delay milliseconds on its own thread, then runOnUiThread hands the
        // runnable to the UI thread, so the runnable may touch views.
        PelroriaIM.getInstance().getTimer().schedule( new TimerTask() {
            public void run() {
                runOnUiThread( runnable );
            }
        }, delay );
    }

    // pops every fragment pushed on the back stack, back to the tab fragments, after what the caller does next
    public void clearFragmentStack() {
        // Popping inclusively with a null name removes every entry on the back stack.
        mgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles: shows the keyboard if it is hidden, hides it if it is shown.
        if (imm != null) imm.toggleSoftInput(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 removes the closing animation.
        overridePendingTransition( 0, 0 );
    }

    @Override
    public void startActivity( Intent i ) {
        // The no-animation flag plus the zero transition below make the new screen appear without
        // animation; startActivityForResult does the same.
        i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        super.startActivity( i );
        overridePendingTransition( 0, 0 );
    }

    @Override
    public void startActivityForResult( Intent i, int code ) {
        i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
        super.startActivityForResult( i, code );
        overridePendingTransition( 0, 0 );
    }
}
