/*
 * Title bar for a chat screen: it shows the account's name with mode and service icons, its avatar
 * and an unread badge, and passes taps to a Listener. onFinishInflate looks up the child views,
 * applies the themed background and registers itself as click handler for the bar, back button and
 * avatar. setAccount fills in the content and needs those views, so it must follow inflation. The
 * back button leaves the chat, and a tap elsewhere on the bar toggles the chat switcher through
 * the Listener.
 */
package com.pelroria.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.Service;
import com.pelroria.im.model.User;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.ScreenUtils;

public class TitleBarChatView extends RelativeLayout implements Constants, View.OnClickListener
{
   ImageView left_button;
   ImageView avatar;
   TextView text;
   ImageView chat_handle;
   ViewStub badge_stub;
   Listener listener;

   BadgeView badge_view;

   Account account;

   /**
    * onClick reads chatSwitchShowing to choose between hideChatSwitch and showChatSwitch.
    */
   public interface Listener
   {
      public void leaveChat();
      public void showChatSwitch();
      public void hideChatSwitch();
      public boolean chatSwitchShowing();
   }

   public TitleBarChatView(Context context)
   {
      super(context);
   }

   public TitleBarChatView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public TitleBarChatView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();

      left_button = (ImageView) findViewById(R.id.left_button);
      avatar = (ImageView) findViewById(R.id.avatar);
      text = (TextView) findViewById(R.id.text);
      chat_handle = (ImageView) findViewById(R.id.chat_handle);
      badge_stub = (ViewStub) findViewById(R.id.badge_stub);

      updateBackground();

      avatar.setOnClickListener(this);
      left_button.setOnClickListener(this);
      setOnClickListener(this);

      // The listener is wired here only when the parent is a HomeActivity with a chat fragment;
      // otherwise clicks do nothing until setListener is called.
      if (getParent() instanceof HomeActivity && ((HomeActivity) getParent()).getChatFragment() != null)
         setListener(((HomeActivity) getParent()).getChatFragment());
   }
   
   public void hideBackButton()
   {
      left_button.setVisibility(View.GONE);
   }

   public void setListener(Listener newListener)
   {
      listener = newListener;
   }

   /**
    * Dereferences the account at once, so a null account throws NullPointerException.
    */
   public void setAccount(Account acct)
   {
      // remember the account
      account = acct;

      text.setText(account.getDisplay());
      
      // Single-service builds show only the mode icon on the left. Otherwise the mode icon goes
      // left at its intrinsic size and the service icon goes right, scaled to 16 dp square.
      // setCompoundDrawables draws with the bounds given, hence the explicit setBounds calls.
      if (PelroriaIM.isSingleServiceApp())
      {
         text.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getModeIconResource(account), 0, 0, 0);
      }
      else
      {
         final int service_icon_size = ScreenUtils.toPixels(16);
         final Drawable service = Service.imageDrawable(acct.getService());
         service.setBounds(new Rect(0,0,service_icon_size,service_icon_size));
         
         final Drawable mode = ResourceUtils.getModeIconDrawable(account);
         mode.setBounds(new Rect(0,0,mode.getIntrinsicWidth(),mode.getIntrinsicHeight()));
         text.setCompoundDrawables(mode, null, service, null);     
      }

      Bitmap icon = account.iconForDisplay();

      if (icon != null)
      {
         avatar.setImageBitmap(icon);
      }
      else
      {
         // With no account icon, the avatar falls back to the shared placeholder resource.
         avatar.setImageResource(ResourceUtils.NO_ICON_RESOURCE);
      }

      updateUnreadCount();
   }

   public void hideHandle()
   {
      chat_handle.setVisibility(View.GONE);
   }

   public void showHandle()
   {
      chat_handle.setVisibility(View.VISIBLE);
   }

   @Override
   public void onClick(View view)
   {
      if (listener != null)
      {
         // A tap on the bar itself arrives with view equal to this, which toggles the chat
         // switcher.
         if (view.equals(left_button))
         {
            listener.leaveChat();
         }
         else if (view.equals(this))
         {
            if (listener.chatSwitchShowing())
               listener.hideChatSwitch();
            else
               listener.showChatSwitch();
         }
         else if (view.equals(avatar))
         {

         }
      }
   }

   public void updateUnreadCount()
   {
      final int num = User.getInstance().getTotalUnreadChatMessageCount();

      // The badge stub is inflated the first time the count is nonzero. Once inflated, later
      // updates, including zero, still reach it, so a count can drop back. For example, 0 with no
      // badge inflates nothing, 3 inflates it and shows 3, and a later 0 calls setCount(0, 2).
      if(num != 0 || badge_view != null)
      {
         if(badge_view == null)
            badge_view = (BadgeView) badge_stub.inflate();

         badge_view.setCount(num, 2);
      }
   }

   public void updateBackground()
   {
      // The background drawable is found by name from the current theme preference. getIdentifier
      // returns 0 when no such drawable exists, and setBackgroundResource(0) clears the
      // background.
      final int res = PelroriaIM.getInstance().getResources().getIdentifier("titlebar_background_" + Preferences.getTheme(), "drawable", PelroriaIM.getInstance().getPackageName());
      this.setBackgroundResource(res);
   }
}
