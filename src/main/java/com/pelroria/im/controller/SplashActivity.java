/*
 * Shows a splash screen whose logo and lower panel are sized from the logo drawable's bounds and
 * the screen dimensions, then sends the user on. onCreate must run first, since it initializes
 * ScreenUtils and the margins that the size calculations in onResume read. onResume computes sizes
 * for both orientations, applies the pair for the current one, and then either shows a startup
 * status or schedules loadingComplete. With an account the user goes to HomeActivity. Without one
 * the logo slides up, the panel slides in, and WelcomeActivity receives every computed size as
 * intent extras.
 */
package com.pelroria.im.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.model.User;
import com.pelroria.im.storage.PropertiesDataSource;
import com.pelroria.im.util.AnimationUtils;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.view.MessageView;

public class SplashActivity extends PelroriaActivity {

	private ViewGroup layout;
	private ImageView logoView;
	private TextView textView;
	private RelativeLayout fragment;
	private LinearLayout logolayout;
	private TextView loading_text;
	/**
	 * Logo and panel sizes in pixels for both orientations, filled by onResume and later forwarded
	 * to WelcomeActivity.
	 */
	private int imgWidthPortrait ;
	private int imgWidthLandscape;
	private int imgHeightPortrait;
	private int imgHeightLandscape;
	private int fragmentHeightPortrait;
	private int fragmentHeightLandscape;
	private int sideMargin;
	private int topMargin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ScreenUtils.init(this);
		
		// The margins are dp values converted to pixels so they can be combined with the pixel
		// screen sizes below.
		topMargin = ScreenUtils.toPixels(8);
		sideMargin = ScreenUtils.toPixels(25);

		layout = (ViewGroup) findViewById(R.id.layout);
		logolayout = (LinearLayout) findViewById(R.id.logolayout);
		logoView = (ImageView) findViewById(R.id.logo);
		textView = (TextView) findViewById(R.id.text);
		fragment = (RelativeLayout) findViewById(R.id.fragment);
		loading_text = (TextView) findViewById(R.id.loading_text);
	}

	@Override
	public void onResume() {
		super.onResume();

		
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the image's dimensions are read, and no bitmap is allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.beejiveim, o);
		
		imgWidthPortrait = o.outWidth;
		imgHeightPortrait = o.outHeight;
		
		// Shrinks the logo to fit the portrait width minus both side margins, keeping its aspect
		// ratio. Example at 1 px per dp: a 600x200 image on a 480 px wide screen becomes 430x143.
		if (imgWidthPortrait > ScreenUtils.SCREEN_WIDTH_PORTRAIT - sideMargin * 2) {
			imgWidthPortrait = ScreenUtils.SCREEN_WIDTH_PORTRAIT - sideMargin * 2;
			imgHeightPortrait = o.outHeight * imgWidthPortrait / o.outWidth;
		}
		
		imgWidthLandscape = imgWidthPortrait;
		imgHeightLandscape = imgHeightPortrait;
		
		// In landscape the logo may take at most a quarter of the height left after 24 dp, less
		// both top margins. Continuing the example with a 480 px landscape height: (480-24)/4-16 =
		// 98, so the logo becomes 294x98.
		if (imgHeightLandscape > (ScreenUtils.SCREEN_HEIGHT_LANDSCAPE - ScreenUtils.toPixels(24)) / 4 - topMargin * 2) {
			imgHeightLandscape = (ScreenUtils.SCREEN_HEIGHT_LANDSCAPE - ScreenUtils.toPixels(24)) / 4 - topMargin * 2;
			imgWidthLandscape = o.outWidth * imgHeightLandscape / o.outHeight;
		}
		
		// The panel gets the height left below the logo. With an 800 px portrait height that is
		// 800-24-143-16 = 617.
		fragmentHeightPortrait = ScreenUtils.SCREEN_HEIGHT_PORTRAIT - ScreenUtils.toPixels(24) - imgHeightPortrait
				- topMargin * 2;
		fragmentHeightLandscape = ScreenUtils.SCREEN_HEIGHT_LANDSCAPE - ScreenUtils.toPixels(24) - imgHeightLandscape
				- topMargin * 2;
		
		if (ScreenUtils.isPortrait()) {
			logoView.getLayoutParams().width = (int)imgWidthPortrait;
			logoView.getLayoutParams().height = (int)imgHeightPortrait;
			fragment.getLayoutParams().height = fragmentHeightPortrait;
		} else {
			logoView.getLayoutParams().width = (int)imgWidthLandscape;
			logoView.getLayoutParams().height = (int)imgHeightLandscape;
			fragment.getLayoutParams().height = fragmentHeightLandscape;
		}
		
		// If startup has already finished, no status update will follow. loadingComplete is
		// therefore handed to the application object's runOnUiThread with an argument of 10 rather
		// than called inline.
		if (!PelroriaIM.getInstance().isStarting()) {
			// starting has already finished?
			PelroriaIM.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					SplashActivity.this.loadingComplete();
				}
			}, 10);
		} else {
			// is the initial startup
			updateLoadingStatus("Starting up...");
		}
	}

	public void loadingComplete() {
		if (User.getInstance().hasAccount()) {
			// got an account, can go straight to home activity, yay!
			launchHomeActivity();
		} else {
			// no account - do welcome dialog
			
			loading_text.setVisibility(View.GONE);
			animateLogoUpWelcome();

		}

	}

	/**
	 * Replaces the status text under the logo. onResume calls it with the startup message.
	 */
	public void updateLoadingStatus(String text) {
		loading_text.setText(text);
	}


	private void animateLogoUpWelcome() {
		loading_text.setVisibility(View.GONE);

		// Moves the logo layout from its current top up to topMargin over 800 ms. LaunchRunnable
		// is passed along to AnimationUtils.translate.
		logolayout.startAnimation(AnimationUtils.translate(800, 0.0F, 0.0F, 0.0F, topMargin- logolayout.getTop(), new LaunchRunnable()));
		textView.startAnimation(AnimationUtils.fadeOut(700));
		
		int fragmentHeight;
		if (ScreenUtils.isPortrait()) {
			fragmentHeight = fragmentHeightPortrait;
		} else {
			fragmentHeight = fragmentHeightLandscape;
		}
		fragment.setVisibility(View.VISIBLE);
		// The panel starts one full panel height down and slides to its laid-out position, so it
		// comes in from below as the logo rises.
		fragment.startAnimation(AnimationUtils.translate(800, 0.0F, 0.0F, fragmentHeight, 0.0F));
	}

	private class LaunchRunnable implements Runnable {
		public void run() {
			// Waits another 500 ms before opening WelcomeActivity.
			runOnUiThreadDelayed(new Runnable() {

				public void run() {
					launchWelcomeActivity();
				}
			}, 500);
		}
	}

	private void launchWelcomeActivity() {
		// finish is called first so the splash is not left on the back stack, and the new activity
		// still starts afterwards.
		finish();
		Intent intent = new Intent();

		// Hands WelcomeActivity the sizes computed here under short keys, so it can lay out the
		// same logo and panel without recomputing them.
		intent.putExtra("ih", (int)imgHeightPortrait);
		intent.putExtra("iw", (int)imgWidthPortrait);
		intent.putExtra("ihl", (int)imgHeightLandscape);
		intent.putExtra("iwl", (int)imgWidthLandscape);
		intent.putExtra("sm", (int)sideMargin);
		intent.putExtra("tm", (int)topMargin);
		intent.putExtra("fh", (int)fragmentHeightPortrait);
		intent.putExtra("fhl", (int)fragmentHeightLandscape);
		
		intent.setClass(this, WelcomeActivity.class);
		startActivity(intent);

	}

	private void launchHomeActivity() {
		finish();
		// Fades between this screen and HomeActivity.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		Intent intent = new Intent();
		intent.setClass(this, HomeActivity.class);
		startActivity(intent);

	}

	public MessageView getMessageView() {
		return null;
	}

	public View getTopLevelView() {
		return layout;
	}

	/**
	 * Builds a scrollable terms dialog. Accept stores the agreement flag as "1" and runs
	 * loadingComplete again, and Decline closes the splash. Cancelling the dialog does neither.
	 */
	public void showTermsDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		ScrollView sv = new ScrollView(this);
		TextView tv = new TextView(this);

		Spanned span = Html
				.fromHtml(getString(R.string.sending_imei)
						+ " Please review our <a href=\"http://www.samplechat.example/about/privacyPolicy.htm\">Privacy Policy</a> and <a href=\"http://www.samplechat.example/about/licenseAgreement.htm\">Terms and Conditions</a>");

		tv.setText(span);
		sv.addView(tv);
		dialogBuilder.setTitle("SampleChat's Terms & Conditions");
		dialogBuilder.setView(sv);
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				PropertiesDataSource.saveProperty(PropertiesDataSource.KEY_TERMS_AGREE, "1");
				PelroriaIM.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						SplashActivity.this.loadingComplete();
					}
				}, 100);
			}
		});

		dialogBuilder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				SplashActivity.this.finish();
			}
		});
		dialogBuilder.show();
	}

}
