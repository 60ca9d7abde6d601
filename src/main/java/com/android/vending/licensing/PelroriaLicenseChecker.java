package com.android.vending.licensing;

import android.content.Context;

import com.pelroria.im.model.License;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.server.LicenseResponseHandler;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

/**
 * License checker that asks the Pelroria server for a client key when the
 * policy cannot decide on its own. The server request runs on a separate
 * thread and the result is delivered through the given callback.
 */
public class PelroriaLicenseChecker implements ILicenseChecker {
    private static final String LOG_TAG = "PelroriaLicenseChecker";

    private final Policy mPolicy;
    private final Context mContext;
        
	public PelroriaLicenseChecker(Context context, Policy policy) {
		mPolicy = policy;
    	mContext = context;         
    }
	
	
    /**
     * Checks if the user should have access to the app. The result is delivered
     * asynchronously to the given callback.
     * @param callback
     */
	@Override
	public void checkAccess(final LicenseCheckerCallback callback) {
		//if can be sure we should allow we can
		if (mPolicy.allowAccess()){
			callback.allow();
		}else if (mPolicy.getLicense() != null){
				//if we know we should NOT allow we've done enough
			callback.dontAllow();
		}else {
				//otherwise fetch a license from the server
			Runnable r = new Runnable() {
				@Override
				public void run() {
					LicenseResponseHandler respHandler = new LicenseResponseHandler("get");
					try {
						InvocationBasedPacketHandler respPacketHandler = new InvocationBasedPacketHandler(respHandler, "licenseresponse");
				
						Server.getInstance().requestClientKey(respPacketHandler, false);

						License license = respHandler.getLicense();
						if (license != null) {
							setLicense(license);
							String response = "";
							if (license.isExpired()) response = "License Expired";
							if (mPolicy.allowAccess()) 	callback.allow();
							else callback.dontAllow(response);
						}
						else {
							callback.applicationError(LicenseCheckerCallback.ApplicationErrorCode.PELRORIA_LICENSE_ERROR);
						}			
					} catch (Exception e) {
						if (Log.errorEnabled()) Log.e(LOG_TAG, "Exception while retrieving client key", e);
					}
				}			
			};
			Thread licenseRequestThread = new Thread(r);
			licenseRequestThread.start();			
		}
	}

	private void setLicense(License license) {
		mPolicy.setLicense(license);
	}

	@Override
	public void onDestroy() {
		//nothing to clean up
	}
}
