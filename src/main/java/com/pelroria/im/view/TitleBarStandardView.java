/*
 * Standard title bar with a title, left and right image buttons and a theme-dependent background.
 * onFinishInflate looks up the children and applies the background. Between attach and detach the
 * bar is registered for THEME_CHANGED, and each notification re-reads the theme preference. With
 * no custom action, a left tap hides the keyboard and goes back in a HomeActivity, while the right
 * button runs only an action it was given.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.IncomingNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.preference.Preferences;

import java.lang.ref.WeakReference;

public class TitleBarStandardView extends RelativeLayout implements Notifiable, Constants, View.OnClickListener
{
   ImageView left_button;
   ImageView right_button;
   TextView title_text;

   Runnable left_button_action;
   Runnable right_button_action;
   WeakReference<Fragment> fragmentReference;

   public TitleBarStandardView(Context context)
   {
      super(context);
   }

   public TitleBarStandardView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public TitleBarStandardView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();

      title_text = (TextView) findViewById(R.id.title_text);
      left_button = (ImageView) findViewById(R.id.left_button);
      right_button = (ImageView) findViewById(R.id.right_button);

      updateBackground();
   }

   @Override
   public void onClick(View view)
   {
      if (view.getId() == R.id.left_button)
      {
         if (left_button_action != null)
            left_button_action.run();
         else if (getContext() instanceof HomeActivity)
         {
            final HomeActivity activity = (HomeActivity) this.getContext();
            activity.hideKeyboard();
             activity.onBackPressed();
         }
      }

      if (view.getId() == R.id.right_button)
      {
         if (right_button_action != null)
            right_button_action.run();
      }
   }

   public void initialize(Fragment fragment, String text)
   {
      fragmentReference = fragment == null ? null : new WeakReference<Fragment>(fragment);
      title_text.setText(text);

      // The left button becomes clickable only here or in setLeftButton.
      left_button.setOnClickListener(this);
   }
   
   public void hideBackButton()
   {
      left_button.setVisibility(View.GONE);
   }

   public void setRightButton(int resource, Runnable action)
   {
      right_button.setImageResource(resource);
      right_button.setOnClickListener(this);
      right_button_action = action;
      right_button.setVisibility(View.VISIBLE);
   }

   public void setLeftButton(int resource, Runnable action)
   {
      left_button.setImageResource(resource);
      left_button.setOnClickListener(this);
      left_button_action = action;
   }

   /**
    * Unlike setLeftButton this does not register the click handler, so the action runs only once
    * initialize or setLeftButton has wired it.
    */
   public void setLeftButtonAction(Runnable action)
   {
      left_button_action = action;
   }

   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      // Registration is paired with removal in onDetachedFromWindow, so a detached bar stops
      // getting theme updates.
      NotificationCenter.sharedCenter().registerNotification(Type.THEME_CHANGED, null, this);
   }

   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      NotificationCenter.sharedCenter().unregisterNotification(Type.THEME_CHANGED, null, this);
   }

   @Override
   public void notificationReceived(IncomingNotification notification)
   {
      // Registered only for THEME_CHANGED, so any notification arriving here means the theme
      // changed.
      updateBackground();
   }

   protected void updateBackground()
   {
      // The drawable name is built from the theme preference, and a missing name gives id 0, which
      // clears the background.
      final int res = PelroriaIM.getInstance().getResources().getIdentifier("titlebar_background_" + Preferences.getTheme(), "drawable", PelroriaIM.getInstance().getPackageName());
      this.setBackgroundResource(res);
   }
}
