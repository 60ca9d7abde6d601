/*
 * Shows one message bar whose text, background, close button and text click action are set per
 * message, with an int type deciding priority and styling. Every public show method funnels into
 * showMessage, which may refuse a message based on the type already on screen, then records the
 * type and bumps a serial counter. A nonzero delay schedules an auto-hide that fires only if no
 * newer message arrived meanwhile. hideMessage clears the type and, once the bar is gone, calls
 * NetworkState.checkShowMessage.
 */
package com.pelroria.im.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.controller.PelroriaActivityInterface;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.AnimationUtils;

public class MessageView extends RelativeLayout implements View.OnClickListener, Constants
{
   private TextView      text_view;
   private SpinImage     spin_view;
   private ImageView     close_view;
   /**
    * Type of the message on screen, 0 after hideMessage; showMessage compares each new type
    * against it to decide whether to replace the current message.
    */
   int currentMessageType;
   /**
    * Incremented for each displayed message so a delayed hide can tell whether the message it was
    * scheduled for is still the one on screen.
    */
   private int messageSerial;
   
   public MessageView(Context context)
   {
      super(context);
   }

   public MessageView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public MessageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   /**
    * Child views are looked up only here, so the layout must contain the text, spin and close ids
    * before any show or hide call.
    */
   @Override protected void onFinishInflate() 
   {
      super.onFinishInflate();

      text_view         = (TextView) findViewById(R.id.text);
      spin_view         = (SpinImage) findViewById(R.id.spin);
      close_view        = (ImageView) findViewById(R.id.close);
   }

   @Override
   public void onClick(View v)
   {
      setVisibility(GONE);
   }

   /**
    * Casts the hosting context, so this works only inside a context implementing
    * PelroriaActivityInterface; otherwise it throws ClassCastException.
    */
   private PelroriaActivityInterface getActivity()
   {
      return((PelroriaActivityInterface) getContext());
   }
   
   private void setClosable(int type)
   {
      if (isClosable(type))
      {
         close_view.setVisibility(VISIBLE);
         close_view.setOnClickListener(this);
         close_view.setClickable(true);
         close_view.setEnabled(true);
      }
      else
      {
         close_view.setVisibility(GONE);
      }
   }
   
   private void setTextOnclick(final Runnable runnable)
   {
      if (runnable == null)
      {
         text_view.setOnClickListener(null);
         text_view.setClickable(false);
         text_view.setEnabled(false);
      }
      else
      {
         text_view.setOnClickListener(new OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               runnable.run();
            }
         });
         text_view.setClickable(true);
         text_view.setEnabled(true);
      }
   }
   
   /**
    * Types 2 and 3 get no close button; every other type, including 1, 11 and 20, can be dismissed
    * by tapping it.
    */
   private boolean isClosable(int type)
   {
      return(!((type == 3) ||
            (type == 2)));
   }
   
   /**
    * Type 1 is always shown. Otherwise a message is refused while type 2 is current, and while
    * type 3 is current only another type 2 replaces it; for example current 3 with new 11 leaves
    * the bar unchanged, while current 11 with new 20 replaces it.
    */
   private void showMessage(String message, int type, int delay, final Runnable runnable)
   {
      // only display connection messages if error is not showing
      if ((type == 1) ||
            (currentMessageType != 2 &&
            ( 
              (currentMessageType != 3) ||
               (type == 2)
            )
            ))
      {
         text_view.setText(message);
         currentMessageType = type;
         messageSerial++;
         
         if (!isError(type))
         {
            // The colour is looked up by the name theme_ plus the stored theme; if no such colour
            // exists getIdentifier returns 0 and the background is cleared.
            final int res = PelroriaIM.getInstance().getResources().getIdentifier("theme_" + Preferences.getTheme(), "color", PelroriaIM.getInstance().getPackageName());
            this.setBackgroundResource(res);          
         }
         else
         {
            this.setBackgroundResource(R.color.error_background);
         }
         
         setClosable(type);
         setTextOnclick(runnable);
         
         setVisibility(VISIBLE);
         
         if (delay != 0)
         {
            // Example: message A shows with delay 3000 and serial 5; if B is shown within that
            // time the serial becomes 6 and A's pending hide does nothing, so B is not cut short.
            final int serial = messageSerial;
            PelroriaIM.getInstance().runOnUiThread((Activity) getContext(), new Runnable()
            {
               @Override
               public void run()
               {
                  if (serial == messageSerial)
                     hideMessage(false);
               }
   
            }, delay);
         }
      }
   }
   
   /**
    * Only type 20 counts as non-error, so every other type, including 1, 2 and 3, gets the error
    * background.
    */
   private boolean isError(int type)
   {
      if (type == 20)
         return(false);
      else
         return(true);
   }

   public void hideMessage()
   {
      hideMessage(true);
   }
   
   public void hideMessage(boolean immediately)
   {
      // Cleared before the visibility check, so even when the bar is already gone a later message
      // is no longer blocked by the previous type.
      currentMessageType = 0;
      
      if (getVisibility() != GONE)
      {
         if (immediately)
         {
            setVisibility(GONE);
            // In both paths NetworkState is consulted only after the bar is GONE.
            NetworkState.checkShowMessage(getActivity());
         }
         else
         {
            Animation an = AnimationUtils.fadeOut(200, new Runnable() 
            {
               @Override
               public void run()
               {
                  setVisibility(GONE);
                  NetworkState.checkShowMessage(getActivity());   
               }
            });
            // The faded state is not kept, so the view returns to full opacity once the animation
            // ends and a later setVisibility(VISIBLE) shows it normally.
            an.setFillAfter(false);
            an.setFillEnabled(false);
            startAnimation(an);         
         }
      }
   }

   public void showSpinMessage(final String message, int type)
   {
      showMessage(message, type, 0, null);
   }
   
   public void showConnectionError(String string)
   {
      showMessage(string, 1, 0, null);
   }

   public void showError(final String message)
   {
      showMessage(message, 11, 0, null);
   }

   /**
    * Posts the same call as showError through PelroriaIM.runOnUiThread, for callers off the UI
    * thread; the context must be an Activity for the cast.
    */
   public void showErrorOnUIThread(final String message)
   {
      PelroriaIM.getInstance().runOnUiThread((Activity) getContext(), new Runnable() 
      {
          public void run() 
          {
              showMessage(message, 11, 0, null);
          }
      });
   }
   
   public void showError(String message, Runnable callback)
   {
      showMessage(message, 11, 0, callback);
   }

   public void showError(String message, int delay)
   {
      showMessage(message, 11, delay, null);
   }

   public void showInfo(final String message)
   {
      // Info messages hide themselves after 3000 ms unless another message replaces them first.
      showMessage(message, 20, 3000, null);
   }
   
   public void showInfo(String message, Runnable callback)
   {
      showMessage(message, 20, 0, callback);
   }

   public void showInfo(String message, int delay)
   {
      showMessage(message, 20, delay, null);
   }
}
