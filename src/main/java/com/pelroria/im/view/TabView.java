/*
 * Tab button that switches between a highlighted and a normal look: highlight sets the highlight
 * background, text colour and icon and shows the bar, while reset clears the background, hides the
 * bar and restores the normal colour and icon. Icon ids come from the TabView styleable attributes
 * at construction, and child views are found after inflation, so both must happen before either
 * method is called.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.util.ResourceUtils;

public class TabView extends RelativeLayout
{
   private TextView   text_view;
   private ImageView  image_view;
   private View       bar_view;

   private int normal_resource;
   private int highlight_resource;

   /**
    * This constructor skips init, so both icon ids stay 0.
    */
   public TabView(Context context)
   {
      super(context);
   }

   public TabView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(attrs);
   }

   public TabView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      init(attrs);
   }

   /**
    * Reads attribute indexes 0 and 1 as the normal and highlight icon ids, each defaulting to 0
    * when absent; recycle must come after the reads since the TypedArray is unusable afterwards.
    */
   private void init(AttributeSet attrs)
   {
      if (attrs != null)
      {
         TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TabView);
   
         normal_resource = a.getResourceId(0, 0);
         highlight_resource = a.getResourceId(1, 0);
   
         a.recycle();
      }
   }

   @Override protected void onFinishInflate() 
   {
      super.onFinishInflate();

      text_view         = (TextView) findViewById(R.id.tab_text);
      image_view        = (ImageView) findViewById(R.id.tab_image);
      bar_view          = findViewById(R.id.tab_bar);
   }

   public void highlight()
   {
      setBackgroundResource(R.color.tab_background_highlight);
      bar_view.setVisibility(View.VISIBLE);
      text_view.setTextColor(ResourceUtils.getColor(R.color.tabs_text_highlight));
      image_view.setImageResource(highlight_resource);
   }

   public void reset()
   {
      setBackgroundResource(0);
      bar_view.setVisibility(View.GONE);
      text_view.setTextColor(ResourceUtils.getColor(R.color.tabs_text));
      image_view.setImageResource(normal_resource);
   }
}
