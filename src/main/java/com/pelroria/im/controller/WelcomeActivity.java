/*
 * Runs the sign-in screen. It shows a service chooser fragment, or skips it when the app is built
 * for one service, then swaps in an AddAccountFragment for the chosen service. On accountAdded it
 * starts HomeActivity with the account key and finishes. Choosing the "fbim" service goes through
 * the Facebook SDK instead: authorizeFacebook registers FBAuthListener and FBLogoutListener with
 * SessionEvents and opens the authorize flow. LoginDialogListener reports the dialog outcome to
 * SessionEvents, FBAuthListener fetches the "me" profile into a UserAccount, and onActivityResult
 * must hand results back to the Facebook object for the flow to finish.
 */
package com.pelroria.im.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.R;
import com.pelroria.im.fragment.AddAccountFragment;
import com.pelroria.im.fragment.ServiceChooserFragment;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.util.AnimationUtils;
import com.pelroria.im.util.FacebookUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarChatView;
import com.pelroria.im.view.TitleBarStandardView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Implements both fragment listener interfaces, so the chooser reports the picked service and the
 * form reports the finished account back to this activity.
 */
public class WelcomeActivity extends PelroriaFragmentActivity implements
        ServiceChooserFragment.Listener, AddAccountFragment.Listener {

    /**
     * Holds the current fragment; every transaction here replaces its content, and it is hidden
     * and then faded in around each swap.
     */
    private View container;
    /**
     * Root layout returned by getTopLevelView and invalidated when the message banner is hidden.
     */
    private View topLevelLayout;
    private ImageView logoView;
    private ViewGroup innerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        ScreenUtils.init(this);

        container = findViewById(R.id.container);
        topLevelLayout = findViewById(R.id.layout);
        logoView = (ImageView) findViewById(R.id.logo);

        innerLayout = (ViewGroup) findViewById(R.id.innerLayout);

        layoutView();

        // A single-service build skips the chooser, except for "fbim", which still gets a chooser
        // limited to that one entry so that picking it starts the Facebook authorization.
        if (PelroriaIM.isSingleServiceApp()) {
            if ("fbim".equals(PelroriaIM.getSingleService())) {
                ServiceChooserFragment serviceChooser = new ServiceChooserFragment(
                        new String[] { "fbim" });
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();

                transaction.replace(R.id.container, serviceChooser);
                transaction.commit();
            } else {
                // Goes straight to the account form; doAfterServiceSelected checks the same
                // single-service flag and so skips its own fade-in.
                doAfterServiceSelected(PelroriaIM.getSingleService());
            }
        } else {
            ServiceChooserFragment serviceChooser = new ServiceChooserFragment();

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            transaction.replace(R.id.container, serviceChooser);
            transaction.commit();
        }

        // After a 50 ms delay the welcome view fades in over 400 ms, and once that ends the
        // fragment container fades in over another 400 ms.
        runOnUiThreadDelayed(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.welcome).startAnimation(
                        AnimationUtils.fadeIn(400, new Runnable() {
                            @Override
                            public void run() {
                                container.setVisibility(View.INVISIBLE);
                                container.startAnimation(AnimationUtils
                                        .fadeIn(400));
                            }
                        }));

                findViewById(R.id.welcome).setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Relayout happens only while active; layoutView reads the current orientation to choose
        // between portrait and landscape extras.
        if (isActive()) {
            layoutView();
        }
    }

    /**
     * Sizes come from intent extras: iw, ih and fh in portrait, iwl, ihl and fhl in landscape,
     * each defaulting to 200, and the top margin from tm, defaulting to 15.
     */
    private void layoutView() {
        int topMargin = getIntent().getIntExtra("tm", 15);
        getIntent().getIntExtra("sm", 25);

        int iw = ScreenUtils.isPortrait() ? getIntent().getIntExtra("iw", 200)
                : getIntent().getIntExtra("iwl", 200);
        int ih = ScreenUtils.isPortrait() ? getIntent().getIntExtra("ih", 200)
                : getIntent().getIntExtra("ihl", 200);
        int fh = ScreenUtils.isPortrait() ? getIntent().getIntExtra("fh", 200)
                : getIntent().getIntExtra("fhl", 200);

        logoView.getLayoutParams().width = iw;
        logoView.getLayoutParams().height = ih;

        // The cast requires the logo's parent to be a LinearLayout; any other parent throws
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logoView
                .getLayoutParams();
        lp.setMargins(0, topMargin, 0, 0);

        RelativeLayout outerLayout = (RelativeLayout) findViewById(R.id.outerLayout);
        outerLayout.getLayoutParams().height = fh;

        // When the screen is wider than toPixels(500), the inner layout is fixed at toPixels(480);
        // narrower screens keep the width from the layout file.
        if (ScreenUtils.getScreenWidth() > ScreenUtils.toPixels(500.0F)) {
            innerLayout.getLayoutParams().width = ScreenUtils.toPixels(480.0F);
        }
    }

    @Override
    public void accountAdded(UserAccount account) {

        // The "fbim" path reaches this method from FBAuthListener rather than from the typed form,
        // so the keyboard is hidden only for the other services.
        if (!"fbim".equals(account.getService())) {
            hideKeyboard();
        }

        // HomeActivity gets the account key under home_login_acct, and the finish override also
        // unregisters any Facebook listeners.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("home_login_acct", account.getKey());

        startActivity(intent);
        finish();
    }

    @Override
    public void serviceSelected(final String service) {
        // Other services fade the container out over 200 ms and swap fragments only once the fade
        // ends, so the old fragment is not replaced mid-animation.
        if ("fbim".equals(service)) {
            authorizeFacebook();
        } else {
            container.setVisibility(View.INVISIBLE);
            container.startAnimation(AnimationUtils.fadeOut(200, new Runnable() {
                @Override
                public void run() {
                    doAfterServiceSelected(service);
                }
            }));
        }
    }

    private void doAfterServiceSelected(final String service) {
        AddAccountFragment addAccount = new AddAccountFragment(service);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.container, addAccount);
        // Added to the back stack so that Back returns to the service chooser instead of leaving
        // the activity.
        transaction.addToBackStack(null);
        transaction.commit();

        // Fades in only when a chooser came first; in a single-service build the form is the first
        // content, and onCreate's fade covers it.
        if (!PelroriaIM.isSingleServiceApp()) {
            container.setVisibility(View.INVISIBLE);
            container.startAnimation(AnimationUtils.fadeIn(200));
        }
    }

    @Override
    public void onBackPressed() {
        // Clears any error banner before the fragment pops, so it does not stay over the previous
        // screen.
        hideMessage();

        super.onBackPressed();
    }

    @Override
    public MessageView getMessageView() {
        return (MessageView) findViewById(R.id.message_view);
    }

    /**
     * This screen has no title bars, so both title-bar requests return null.
     */
    @Override
    public TitleBarStandardView showStandardTitleBar() {
        return null;
    }

    @Override
    public TitleBarChatView showChatTitleBar() {
        return null;
    }

    @Override
    public View getTopLevelView() {
        return topLevelLayout;
    }

    /**
     * Called from the Facebook request callbacks, which may run off the UI thread, so the banner
     * and the shadow tint are posted with runOnUiThread.
     */
    @SuppressWarnings("deprecation")
    public void showError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                getMessageView().showError(message);
                findViewById(R.id.shadow).setBackgroundResource(
                        R.color.error_background);
            }
        });
    }

    /**
     * Touches views directly, so callers must already be on the UI thread;
     * setBackgroundDrawable(null) removes the tint that showError applied.
     */
    @SuppressWarnings("deprecation")
    public void hideMessage() {
        getMessageView().hideMessage();
        findViewById(R.id.shadow).setBackgroundDrawable(null);
        topLevelLayout.invalidate();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Facebook OAuth
    // ///////////////////////////////////////////////////////////////////////////

    private Facebook facebook;
    /**
     * Created together with facebook in authorizeFacebook; these four fields stay null until the
     * Facebook service is picked.
     */
    private AsyncFacebookRunner facebookRunner;
    private FBAuthListener fbAuthListener;
    private FBLogoutListener fbLogoutListener;

    /**
     * Gets the login result through SessionEvents; both outcomes unregister the two listeners
     * first, so a later login does not fire them again.
     */
    public class FBAuthListener implements SessionEvents.AuthListener {

        @Override
        public void onAuthSucceed() {
            SessionEvents.removeAuthListener(fbAuthListener);
            SessionEvents.removeLogoutListener(fbLogoutListener);

            if (Log.debugEnabled()) {
                Log.d("FB onAuthSucceed");
            }

            // A null token after authorization is reported as a connection error.
            final String accessToken = facebook.getAccessToken();

            if (accessToken != null) {
                if (Log.debugEnabled()) {
                    Log.d("Requesting FB info...");
                }
                // Asynchronous graph request for the "me" profile; each failure callback shows the
                // same connection error.
                facebookRunner.request("me", new AsyncFacebookRunner.RequestListener() {
                    @Override
                    public void onComplete(String response, Object state) {

                        final UserAccount account = FacebookUtils
                                .updateAccountFromResponse(response);

                        // A null account means FacebookUtils could not build one from the
                        // response.
                        if (account == null) {
                            showError(getString(R.string.error_connecting_to_facebook));
                        } else {

                            // The token is stored on the account as fbaccessToken before the
                            // account is handed on.
                            account.setProperty("fbaccessToken", accessToken);

                            // Posts accountAdded to the UI thread after 100 ms, because this
                            // callback comes from the runner's background thread and accountAdded
                            // starts an activity.
                            PelroriaIM.getInstance().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            accountAdded(account);
                                        }
                                    }, 100);
                        }
                    }

                    @Override
                    public void onIOException(IOException e, Object state) {
                        showError(getString(R.string.error_connecting_to_facebook));
                    }

                    @Override
                    public void onFileNotFoundException(
                            FileNotFoundException e, Object state) {
                        showError(getString(R.string.error_connecting_to_facebook));
                    }

                    @Override
                    public void onMalformedURLException(
                            MalformedURLException e, Object state) {
                        showError(getString(R.string.error_connecting_to_facebook));
                    }

                    @Override
                    public void onFacebookError(FacebookError e, Object state) {
                        showError(getString(R.string.error_connecting_to_facebook));
                    }
                });
            } else {
                showError(getString(R.string.error_connecting_to_facebook));
            }
        }

        @Override
        public void onAuthFail(String error) {
            SessionEvents.removeAuthListener(fbAuthListener);
            SessionEvents.removeLogoutListener(fbLogoutListener);

            if (Log.errorEnabled()) {
                Log.e(this.getClass(), "FBAuthListener, error: " + error);
            }
            showError(getString(R.string.error_authorizing_facebook));
        }
    }

    public class FBLogoutListener implements SessionEvents.LogoutListener {

        @Override
        public void onLogoutBegin() {
        }

        @Override
        public void onLogoutFinish() {
        }
    }

    /**
     * Passes the authorize dialog outcome to SessionEvents, which relays success or the error
     * message to the registered auth listener. Cancel reports nothing, so the listeners stay
     * registered until finish.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            if (Log.debugEnabled()) {
                Log.d("FB LoginDialogListener onComplete");
            }
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            if (Log.debugEnabled()) {
                Log.d("FB LoginDialogListener onFacebookError");
            }
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            if (Log.debugEnabled()) {
                Log.d("FB LoginDialogListener onError");
            }
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
        }
    }

    /**
     * Offline, it shows the network error and stops. Otherwise it builds new Facebook objects,
     * clears cookies and the stored session before restoring into the new object, registers the
     * listeners and starts authorize on the UI thread.
     */
    protected void authorizeFacebook() {

        if (NetworkState.isNotConnected()) {
            showError(getString(R.string.error_authorizing_facebook) + ": "
                    + NetworkState.getErrorMessage());
        } else {
            facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
            facebookRunner = new AsyncFacebookRunner(facebook);
            fbAuthListener = new FBAuthListener();
            fbLogoutListener = new FBLogoutListener();

            Util.clearCookies(this.getApplicationContext());
            SessionStore.clear(PelroriaIM.getInstance());
            SessionStore.restore(facebook, PelroriaIM.getInstance());

            // Registered before authorize runs, so the login result has a listener to reach.
            SessionEvents.addAuthListener(fbAuthListener);
            SessionEvents.addLogoutListener(fbLogoutListener);

            PelroriaIM.getInstance().runOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    // The request code 117 returns through onActivityResult, which passes it to
                    // authorizeCallback.
                    facebook.authorize(WelcomeActivity.this,
                            FacebookUtils.permissions(),
                            117,
                            new LoginDialogListener());
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // facebook is null until authorizeFacebook has run; before that, results are not passed
        // on.
        if (facebook != null) {
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * SessionEvents is reached through static calls and keeps its listeners beyond this activity,
     * so whichever ones were created are removed here.
     */
    @Override
    public void finish() {
        if (fbAuthListener != null) {
            SessionEvents.removeAuthListener(fbAuthListener);
        }
        if (fbLogoutListener != null) {
            SessionEvents.removeLogoutListener(fbLogoutListener);
        }
        super.finish();
    }
}
