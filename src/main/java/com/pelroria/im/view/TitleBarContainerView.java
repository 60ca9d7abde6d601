/*
 * A frame that holds one title bar at a time and sizes its own height to suit it. The one-argument
 * addView replaces any current child and sets the tab height for a TitleBarTabsView or the
 * standard height otherwise. adjustHeightOnRotation then applies the landscape rule for non-tab
 * bars, and can be called again after rotation. Both read getLayoutParams, so layout params must
 * already be assigned.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelroria.im.R;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.util.ScreenUtils;

public class TitleBarContainerView extends FrameLayout
{
   public TitleBarContainerView(Context context)
   {
      super(context);
   }

   public TitleBarContainerView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public TitleBarContainerView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public void addView(View child)
   {
      // Only this one-argument overload clears old children, so each call leaves exactly one bar.
      removeAllViews();
      
      if (child instanceof TitleBarTabsView)
      {
         getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.title_bar_tab_height);
      }
      else
      {
         getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.title_bar_standard_height);
      }
      
      super.addView(child);

      adjustHeightOnRotation();
   }

   public void adjustHeightOnRotation()
   {
      View child = this.getChildAt(0);

      if (child != null)
      {
         if (!(child instanceof TitleBarTabsView))
         {
            // In landscape with ads on, a non-tab bar takes the tab height; tab bars keep the tab
            // height set in addView.
            if (ScreenUtils.isLandscape() && AdManager.getInstance().shouldShowAds())
            {
               getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.title_bar_tab_height);
            }
            else
            {
               getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.title_bar_standard_height);
            }
         }
      }
   }
}
