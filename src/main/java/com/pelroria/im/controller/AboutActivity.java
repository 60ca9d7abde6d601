/*
 * Builds and runs the About screen, a dialog-styled activity showing the app logo, version,
 * support and share links, the device id and policy links. onCreate sizes the logo and tagline
 * from the screen and the image bounds, fills every text view, and hides entries that do not apply
 * to paid builds or devices without a market app. Clicks on the text views are routed through
 * buttonClick by view id. The options menu offers log mailing, a purchase check and unregistering,
 * which goes through a managed confirmation dialog built in onCreateDialog.
 */
package com.pelroria.im.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.Constants;
import com.pelroria.im.R;
import com.pelroria.im.ads.AdManager;
import com.pelroria.im.model.License;
import com.pelroria.im.util.PelroriaConfig;
import com.pelroria.im.util.ScreenUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.MessageView;
import com.pelroria.im.view.TitleBarDialogView;

import java.util.Calendar;

/**
 * About screen activity; it also implements Constants, so those constants are usable here without
 * qualification.
 */
public class AboutActivity extends PelroriaActivity implements Constants {
    /**
     * Shared parameter singleton, fetched in onCreate and used for the version name and the device
     * id.
     */
    PelroriaParams                 params;

    /**
     * Ids passed to showDialog, which hands them back to onCreateDialog.
     */
    static final int              DIALOG_UNREGISTER = 1;
    static final int              DIALOG_COPY = 2;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
    	// The theme is set before super.onCreate and setContentView so the dialog theme applies
    	// when the layout is inflated.
    	setTheme( Util.getDialogTheme() );
    	
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_about );

        // ScreenUtils is initialized with this activity before any of its size helpers are used
        // below.
        ScreenUtils.init( this );
        
        params = PelroriaParams.getInstance();
        
        // Sets the root layout width to getMinScreenWidth less 20dp.
        findViewById(R.id.layout).getLayoutParams().width = ScreenUtils.getMinScreenWidth() - ScreenUtils.toPixels(20);
        
        TitleBarDialogView title_bar = (TitleBarDialogView) findViewById( R.id.title_bar );
        title_bar.setText(getString(R.string.about_beejiveim));
        title_bar.setLeftButtonAction( new Runnable() {
            @Override
            public void run() {
                finish();
            }
        } );
        title_bar.hideRightButton();
        	
    	int padding = ScreenUtils.toPixels(60);
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// With inJustDecodeBounds only the image dimensions are read into options; no bitmap is
    	// allocated.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeResource( getApplicationContext().getResources(), R.drawable.beejiveim, options);
    	
    	// The logo is never drawn wider than its natural width or the screen less 60dp; e.g. an
    	// 800x600 image with 540px available gives 540 wide and 600*540/800 = 405 high.
    	int img_width = Math.min(options.outWidth, ScreenUtils.getMinScreenWidth() - padding);
    	// scale the height by the same ratio as the width
    	int img_height = (options.outHeight * img_width / options.outWidth);
    	
    	findViewById(R.id.beejiveim).getLayoutParams().width = img_width;
    	findViewById(R.id.beejiveim).getLayoutParams().height = img_height;
    	
    	// Newlines in the splash text are turned into spaces so the tagline reads as one run of
    	// text.
    	String tagline = getString(R.string.splash_text).replaceAll("\n", " ");
        ((TextView) findViewById(R.id.tagline)).setText( tagline );
        
        // These new params replace whatever the layout file gave the tagline; the top margin of
        // image height minus 9dp places it just under the scaled logo.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        lparams.setMargins( 0, img_height - ScreenUtils.toPixels(9), 0, 0 );
        findViewById( R.id.tagline ).setLayoutParams( lparams );

        String version_suffix = "";
    	// Amazon builds get an "a" appended to the displayed version name.
    	if (Util.isAmazonBuild()) {
    		version_suffix = "a";
    	}
        ((TextView) findViewById( R.id.version )).setText( getString( R.string.version ) + " " + params.getVersionName() + version_suffix );

        TextView version_new = ((TextView)findViewById(R.id.version_new));
        // The new-version link is made visible only when the config reports a newer version;
        // otherwise it keeps its layout visibility.
        if(PelroriaConfig.getInstance().hasNewVersion()){
            version_new.setVisibility( View.VISIBLE );
            version_new.setText( Util.underlineText( String.format( getString( R.string.new_version ), PelroriaConfig.getInstance().getNewVersionName() ) ) );
        }

        ((TextView) findViewById( R.id.support ))
                .setText( Util.underlineText( getString( R.string.support ) ) );
        
        ((TextView) findViewById( R.id.review )).setText( Util.underlineText( getString( R.string.write_review ) ) );
        ((TextView) findViewById( R.id.share )).setText( Util.underlineText( getString( R.string.share_app ) ) );
        ((TextView) findViewById( R.id.other )).setText( Util.underlineText( getString( R.string.other_apps ) ) );
        
        
        ((TextView) findViewById( R.id.deviceid )).setText( Util.underlineText( getDeviceId( params ) ) );
        
        ((TextView) findViewById( R.id.copy )).setText( String.format( getString( R.string.copyright ), "" + Calendar.getInstance().get( Calendar.YEAR ) ) + "\n" + getString( R.string.website ) );

        // Html.fromHtml turns the two anchors into link spans, and the LinkMovementMethod set
        // below makes them open when tapped.
        Spanned span = Html.fromHtml( getString( R.string.sending_imei ) + " Please review our <a href=\"http://www.imclient.example/about/privacyPolicy.htm\">Privacy Policy</a> and <a href=\"http://www.imclient.example/about/licenseAgreement.htm\">Terms and Conditions</a>" );         
        ((TextView) findViewById( R.id.privacy )).setText( span);
        ((TextView) findViewById( R.id.privacy )).setMovementMethod(LinkMovementMethod.getInstance()); 
        
        // Paid builds hide the other-apps link.
        if (PelroriaIM.isPaidApp()) {
        	findViewById(R.id.other).setVisibility(View.GONE);	
        }
        
        // With no market app able to handle the review intent, the review link is hidden.
        if (!Util.hasAnyMarketIntent()) {
        	findViewById(R.id.review).setVisibility(View.GONE);
        }
    }

    @Override
    public MessageView getMessageView() {
        return (MessageView) findViewById( R.id.message_view );
    }
    
    public View getTopLevelView() {
        return findViewById( R.id.layout );
    }
     
    /**
     * Joins the dash-separated device id back with dashes and inserts a line break after the
     * middle part; e.g. "a-b-c" has 3 parts, 3/2 = 1, so the break follows the second part, giving
     * "a-b-\nc" once the trailing dash is cut off. A null id yields an empty string.
     */
    static String getDeviceId(PelroriaParams params) {
        String did = "";
        if (params.getDeviceID() != null) {
            String[] dids = params.getDeviceID().split( "-" );
            for (int i = 0; i < dids.length; i++) {
                did += dids[i] + "-";
                if (i == dids.length / 2) did += "\n";
            }
            // Every part appended a dash, so the last character is always that dash and is removed
            // here.
            did = did.substring( 0, did.length() - 1 );
        }
        return did;
    }

    /**
     * Dispatches on the clicked view's id; a view whose id matches none of the branches does
     * nothing.
     */
    public void buttonClick( View view ) {

        if (view.getId() == R.id.version_new) {
            startActivity(Util.getUpgradeIntent());
        }
        else if (view.getId() == R.id.review) {
        	startActivity(Util.getMarketReviewIntent());	
        }
        else if (view.getId() == R.id.support) {

            Intent i = new Intent( this, SupportActivity.class );
            startActivity( i );

        } else if (view.getId() == R.id.copy) {
            startActivity(Util.getWebsiteIntent());
        } else if( view.getId() == R.id.other ){
        	startActivity(Util.getViewOtherAppsIntent());
        } else if( view.getId() == R.id.deviceid ){
            // The copied text is what the view shows, so it includes the line break inserted by
            // getDeviceId and not the underline styling.
            final String text = ((TextView)view).getText().toString();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Copy Device id to clipboard?");
            alert.setMessage(null);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ClipboardManager mgr = (ClipboardManager) AboutActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
                 // Gets a handle to the clipboard service.   
                 mgr.setText(text);
                 // Sets the clipboard's contents to the device id.
              }
            });

            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
              }
            });

            alert.show();         
        }
        else if (view.getId() == R.id.share) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text) + " - " + Util.getMarketUrl());
            // createChooser makes the system show the share target picker rather than reusing a
            // default app.
            startActivity(Intent.createChooser(intent, "Share " + getString(R.string.app_name)));
        }
    }

 
    /**
     * The unregister item is visible only while a license is held, and the purchase check is
     * hidden for paid builds.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.about, menu );
        
        License l = PelroriaIM.getInstance().getLicense();
        if (l != null) {
            menu.findItem(R.id.unregister).setVisible(true);
        }
        else {
            menu.findItem(R.id.unregister).setVisible(false);
        }
        
        if (PelroriaIM.isPaidApp()) {
        	menu.findItem(R.id.check_purchases).setVisible(false);
        }
        
        return true;
    }

    /**
     * Items not handled here are passed to the superclass, which returns its own result.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if (item.getItemId() == R.id.send_log) {
            Util.emailLog( this );
            return true;
        }
        else if( item.getItemId() == R.id.unregister ){
            doUnregister();
            return true;
        }
        else if (item.getItemId() == R.id.check_purchases) {
        	PelroriaIM.getInstance().showMessage("Checking purchases...");
        	AdManager.checkAdsPurchase(this, false);
        	return true;
        }

        return super.onOptionsItemSelected( item );
       
    }

    /**
     * Managed dialogs: the activity calls this the first time an id is shown and reuses the
     * created dialog afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_UNREGISTER:
            // Not cancelable, so the user must pick yes, which wipes the license, or no.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.alert_dialog_unregister_warn)
            .setCancelable(false)
            .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    PelroriaIM.getInstance().wipeLicense();
                }
            })
            .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    dialog.cancel();
                }
            });
            dialog = alert.create();
            break;
        case DIALOG_COPY:
            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setMessage("Copy to clipboard?")
            .setCancelable(true)
            .setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    PelroriaIM.getInstance().wipeLicense();
                }
            })
            .setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    dialog.cancel();
                }
            });
            dialog = alert2.create();
            break;
        default:
            // Unknown ids fall back to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    private void doUnregister(){
        // Showing a dialog on a finishing activity can fail with a bad window token, so the
        // request is skipped in that state.
        if( !isFinishing() ){
            showDialog( DIALOG_UNREGISTER );
        }
    }
}
