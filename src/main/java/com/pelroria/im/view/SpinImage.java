/*
 * An ImageView that plays the spin animation only while it is visible. Each constructor calls
 * init, which loads the animation once and starts it if the view is already visible. setVisibility
 * then restarts the animation when the view becomes VISIBLE and clears it for INVISIBLE or GONE.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelroria.im.R;
import com.pelroria.im.util.Log;

public class SpinImage extends ImageView
{
   Animation spin;

   public SpinImage(Context context)
   {
      super(context);
      init();
   }

   public SpinImage(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init();
   }

   public SpinImage(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      init();
   }

   private void init()
   {
      spin = AnimationUtils.loadAnimation(getContext(), R.anim.spin);

      if (getVisibility() == android.view.View.VISIBLE)
         startAnimation(spin);
   }

   @Override
   public void setVisibility(int visibility)
   {
      super.setVisibility(visibility);

      Log.e("VISIBILITY: " + visibility);

      if (visibility == android.view.View.VISIBLE)
         startAnimation(spin);
      else
         clearAnimation();
   }
}
