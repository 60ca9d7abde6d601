/*
 * Title bar for dialog fragments, with a title and left and right image buttons that each run an
 * optional Runnable. initialize stores the fragment weakly, sets the title and wires the left
 * button. A left tap with no action hides the keyboard and dismisses the fragment if it can still
 * be reached. The right button does nothing until one of its setters supplies an action and
 * registers the click handler.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.Constants;
import com.pelroria.im.R;

import java.lang.ref.WeakReference;

public class TitleBarDialogView extends RelativeLayout implements Constants, View.OnClickListener
{
   ImageView left_button;
   ImageView right_button;
   TextView title_text;

   Runnable left_button_action;
   Runnable right_button_action;
   /**
    * Held weakly so this view does not stop the fragment from being collected; get() can return
    * null afterwards.
    */
   WeakReference<PelroriaDialogFragment> fragmentReference;

   public TitleBarDialogView(Context context)
   {
      super(context);
   }

   public TitleBarDialogView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public TitleBarDialogView(Context context, AttributeSet attrs, int defStyle)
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
   }

   @Override
   public void onClick(View view)
   {
      // The two ids differ, so at most one of these blocks runs per click.
      if (view.getId() == R.id.left_button)
      {
         if (left_button_action != null)
            left_button_action.run();
         else if (fragmentReference != null && fragmentReference.get() != null)
         {
            fragmentReference.get().hideKeyboard();
            fragmentReference.get().dismiss();
         }
      }

      if (view.getId() == R.id.right_button)
      {
         if (right_button_action != null)
            right_button_action.run();
      }
   }

   public void initialize(PelroriaDialogFragment fragment, String text)
   {
      fragmentReference = fragment == null ? null : new WeakReference<PelroriaDialogFragment>(fragment);
      title_text.setText(text);

      // The left button reacts only after initialize, setLeftButton or setLeftButtonAction has
      // registered this handler.
      left_button.setOnClickListener(this);
   }

   public void setText(String text)
   {
      title_text.setText(text);
   }

   public void hideLeftButton()
   {
      left_button.setVisibility(View.GONE);
   }

   public void hideRightButton()
   {
      right_button.setVisibility(View.GONE);
   }

   public void setRightButton(int resource, Runnable action)
   {
      right_button.setImageResource(resource);
      right_button.setOnClickListener(this);
      right_button_action = action;
      // Making the button visible undoes an earlier hideRightButton; setLeftButton leaves
      // visibility unchanged.
      right_button.setVisibility(View.VISIBLE);
   }

   public void setLeftButton(int resource, Runnable action)
   {
      left_button.setImageResource(resource);
      left_button.setOnClickListener(this);
      left_button_action = action;
   }

   /**
    * Replaces only the action; the current image and visibility stay as they are.
    */
   public void setRightButtonAction(Runnable action)
   {
      right_button.setOnClickListener(this);
      right_button_action = action;
   }

   public void setLeftButtonAction(Runnable action)
   {
      left_button.setOnClickListener(this);
      left_button_action = action;
   }
}
