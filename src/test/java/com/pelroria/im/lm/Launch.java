package com.pelroria.im.lm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.pelroria.im.R;
import com.pelroria.im.gateway.Gateway;

/**
 * The start command (mvn -q test -Dtest=Launch): starts the gateway and web stand-in, launches the app from its
 * launcher, prints each screen that comes up and writes the last to target/screen.png. Where the app waits for a
 * person, it acts as one and says so: it accepts the terms, and with -Dlaunch.account=username:password it enters
 * that account on the add-account form, then launches the app again with the account stored.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Milliseconds each step runs the app; 4000 unless -Dlaunch.millis is given.
	 */
	private static final long WAIT = Long.getLong("launch.millis", 4000);

	@Test
	public void launch() throws Exception {
		Gateway.start();
		try {
			AppHost host = new AppHost();
			host.launch();
			Activity screen = print(host.run(WAIT));
			// Any dialog showing after the first run is taken to be the terms.
			if (AppHost.dialog() != null) {
				System.out.println("[person] taps Accept");
				AppHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				screen = print(host.run(WAIT));
			}
			String account = System.getProperty("launch.account");
			// The form is filled only when the screen has a username field.
			if (account != null && screen.findViewById(R.id.username) != null) {
				// The username is the text before the first colon; the password keeps any later
				// colons, so "a:b:c" gives user "a" and password "b:c".
				System.out.println("[person] enters " + account.split(":")[0] + " and taps Save");
				((EditText) screen.findViewById(R.id.username)).setText(account.split(":")[0]);
				((EditText) screen.findViewById(R.id.password)).setText(account.split(":", 2)[1]);
				screen.findViewById(R.id.save_button).performClick();
				print(host.run(WAIT));
				System.out.println("[person] launches the app again");
				// The first activity is finished and the app launched again, so the start reads
				// the stored account.
				screen.finish();
				host.launch();
				screen = print(host.run(WAIT));
			}
			View root = screen.getWindow().getDecorView();
			// At least 1x1, because createBitmap rejects a zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				// PNG is lossless, so the quality 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote target/screen.png");
		} finally {
			// The gateway is stopped even when a step fails.
			Gateway.stop();
		}
	}

	/**
	 * Returns its argument so a call can wrap host.run.
	 */
	private static Activity print(Activity activity) {
		System.out.println("screen: " + activity.getClass().getSimpleName());
		for (String text : AppHost.visibleTexts(activity)) {
			System.out.println("  " + text);
		}
		// This is the latest toast of the whole run, so an earlier toast is printed again with
		// later screens.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = AppHost.dialog();
		if (dialog != null) {
			System.out.println("dialog:");
			for (String text : AppHost.visibleTexts(dialog.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		}
		return activity;
	}
}
