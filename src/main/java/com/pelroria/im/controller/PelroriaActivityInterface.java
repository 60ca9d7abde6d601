/*
 * Contract that lets code holding a plain Activity, such as the billing service, check for this
 * type and show errors without knowing the concrete activity class.
 */
package com.pelroria.im.controller;

import android.view.View;

import com.pelroria.im.view.MessageView;

public interface PelroriaActivityInterface {

    boolean isActive();

    MessageView getMessageView();
    
    View getTopLevelView();

    void runOnUiThreadDelayed(final Runnable runnable, int delay);
}
