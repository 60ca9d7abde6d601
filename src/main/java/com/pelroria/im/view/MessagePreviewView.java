/*
 * Shows one message's text in a single child TextView painted over a gray balloon drawable.
 * onFinishInflate finds the child, pads it and turns drawing on. onMeasure gives the child the
 * offered width less 12 dp, and onLayout places it 6 dp in and 3 dp down. onDraw paints the
 * balloon around the child's bounds, and dispatchDraw then draws the child over it. bind sets the
 * text with line endings made uniform and caps how many lines show.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.util.ScreenUtils;

public class MessagePreviewView extends ViewGroup
{
   @SuppressWarnings("unused")
   static final String LOG_TAG = "MessageItemView";

   private InstantMessage     instantMessage;
   
   private TextView mMessage;

   
   public MessagePreviewView(Context context, AttributeSet attr) 
   {
      super(context, attr);
   }

   @Override
   protected void onFinishInflate() 
   {
      super.onFinishInflate();
      
      mMessage = (TextView) findViewById(R.id.message);

      if(mMessage != null)
         mMessage.setPadding(ScreenUtils.toPixels(10), ScreenUtils.toPixels(3), ScreenUtils.toPixels(10), ScreenUtils.toPixels(4));
      
      // ViewGroups skip onDraw by default, so without this the balloon would never be painted.
      setWillNotDraw(false);
   }
   
   @Override
   protected void onDraw(Canvas canvas) 
   {
      super.onDraw(canvas);
      
      Drawable img = PelroriaIM.getInstance().getResources().getDrawable(R.drawable.balloon_gray_small);
      
      int dip_6 = ScreenUtils.toPixels(6);
      
      // The child sits 6 dp from the left, so the balloon starts at the view's left edge. For a
      // 300 px wide view at density 1, the child is at most 288 px wide and laid out at 6..294,
      // giving a balloon of 0..300.
      img.setBounds(mMessage.getLeft() - dip_6, mMessage.getTop(), mMessage.getRight() + dip_6, mMessage.getBottom());
      img.draw(canvas);
   }
   
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) 
   {
      // The parent bounds l, t, r and b are ignored; the child always sits at a fixed 6 dp by 3 dp
      // offset at its measured size.
      mMessage.layout(ScreenUtils.toPixels(6), ScreenUtils.toPixels(3), mMessage.getMeasuredWidth() + ScreenUtils.toPixels(6), mMessage.getMeasuredHeight() + ScreenUtils.toPixels(3));
   }

   @Override
   protected void dispatchDraw(Canvas canvas) 
   {
      // Only the message child is drawn, on top of whatever onDraw painted.
      drawChild(canvas, mMessage, getDrawingTime());
    }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
   {
      int widthPadding = ScreenUtils.toPixels(12); 
      
      // AT_MOST lets short text measure narrower than the space, so the balloon hugs the text.
      int w = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - widthPadding, MeasureSpec.AT_MOST);
      
      mMessage.measure(w, heightMeasureSpec);
      
      // The height is the child's plus 6 dp: 3 dp above from the layout offset and 3 dp below.
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ScreenUtils.toPixels(6) + mMessage.getMeasuredHeight());
   }

   @Override
   protected ContextMenu.ContextMenuInfo getContextMenuInfo()
   {
      return(null);
   }

   /**
    * Bind this view to the specified message.
    */

   public void bind(final InstantMessage message, boolean isChatRoomInvite) 
   {
      instantMessage    = message;
      
      // A null message sets null text, which empties the view.
      CharSequence msg = (message == null) ? null : formatMessage(message);

      mMessage.setText(msg);
      
      // Chat room invites may show up to 99 lines; other messages are cut to 3.
      mMessage.setMaxLines(isChatRoomInvite ? 99 : 3);

      invalidate();
   }
   
   private CharSequence formatMessage(final InstantMessage message)
   {
      String filtered = message.getText().toString();
      
      // The replace runs only when a carriage return is present; for example "a\r\nb\rc" becomes
      // "a\nb\nc".
      if(filtered != null && filtered.indexOf('\r') != -1)
      {
         // replace \r\n with \n and then any remaining \r with \n so
         //  that it is just \n
         filtered = filtered.replace("\r\n", "\n").replace('\r', '\n');
      }
      
      return(filtered);
   }
}
