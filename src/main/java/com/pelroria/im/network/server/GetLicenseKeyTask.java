/*
 * Builds the parameter table for a license request and sends it to the bootstrap server as the
 * "license" call. The constructor captures the operation, the credentials and the bootstrap URL.
 * run then reads the licensing policy and the device name and model, adds only non-null values,
 * and adds keys that depend on the operation. The reply goes to the given handler, and an
 * exception from the call is stored for error() and also passed to that handler. setRunAsync only
 * has an effect if it is called before run.
 */
package com.pelroria.im.network.server;

import com.android.vending.licensing.PelroriaGooglePolicy;
import com.android.vending.licensing.Policy;
import com.pelroria.im.PelroriaIM;
import com.pelroria.im.PelroriaParams;
import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.network.InvocationBasedPacketHandler;
import com.pelroria.im.network.JTExceptionInfo;
import com.pelroria.im.util.Log;

import java.util.Hashtable;

public class GetLicenseKeyTask implements Runnable {

	private static final String LOG_TAG = "GetLicenseKeyTask";

	String licenseKey;
	
	String phoneNum;
	
	String pin;
	
	String op;
	
	String clientKey;
	
	boolean runAsync;
	
	JTExceptionInfo exceptionInfo;
	
    private InvocationBasedPacketHandler responseHandler;
    
    String bootstrapUrl;
	
	/**
	 * The server argument is not kept, and the bootstrap URL is read once here, so a later change
	 * to it does not reach this task.
	 */
	public GetLicenseKeyTask(String op, String licenseKey, String clientKey, String pin, String phoneNum, InvocationBasedPacketHandler responseHandler, Server server) {
		this.op = op;
		this.licenseKey = licenseKey;
		this.clientKey = clientKey;
		this.pin = pin;
		this.phoneNum = phoneNum;
		this.responseHandler = responseHandler;
		this.bootstrapUrl = PelroriaIM.getInstance().getBootstrapUrl();
	}
	
	/**
	 * Returns null unless run caught an exception from the HTTP call.
	 */
	public JTExceptionInfo error() {
		return exceptionInfo;
	}
	
	public void setRunAsync(boolean async) {
		this.runAsync = async;
	}
	
	public void run() {
		Hashtable<String,String> params = new Hashtable();
		
    	// All policy values are read before the branch on Google licensing, which may overwrite
    	// uid and response.
    	PelroriaGooglePolicy policy = PelroriaIM.getInstance().getPolicy();
    	long validityTimestamp = policy.getValidityTimestamp();
    	Policy.LicenseResponse response = policy.getLastResponse();
    	long responseTimestamp = policy.getLastResponseTimestamp();
    	String uid = policy.getUid();
    	
		params.put("op", this.op);

		String deviceName = PelroriaParams.getInstance().getDeviceName();
		
		if (Log.errorEnabled()) {
			Log.e("GetLicenseKeyTask", "deviceName:"+deviceName);
		}
			
		String model = PelroriaParams.getInstance().getDeviceModel();
		
		if (Log.infoEnabled()) {
			// license key and pin are masked so they do not end up in the log
			Log.i(LOG_TAG, "op="+this.op+", licenseKey="+(licenseKey != null ? "***" : null)+", clientKey="+clientKey+", pin="+(pin != null ? "***" : null)+", phone="+phoneNum+", device="+deviceName+", model="+model);
		}
		
			if (pin != null)
				params.put("pin", pin);
	
			if (phoneNum != null)
				params.put("phonenumber", phoneNum);
	
			if (deviceName != null)
				params.put("device", deviceName);
	
			if (model != null)
				params.put("model", model);
			
			// Only "set" sends the license key and only "delete" sends the client key. For those
			// operations the key must be non-null, because Hashtable.put throws
			// NullPointerException on a null value, and that happens outside the try.
			if ("set".equals(op)) {
				params.put("licensekey", this.licenseKey);
			}
			
			if("delete".equals(op)) {
				params.put("clientkey", this.clientKey);
			}
			
			boolean usingGoogleLicensing = policy.usingGoogleLicensing();			

			if (usingGoogleLicensing) {
				params.put("gl_using", Boolean.TRUE.toString());
				
				// A value of -1 marks a timestamp that is not set, so the parameter is left out.
				if (responseTimestamp != -1) {
					params.put("gl_lastresponsets", ""+responseTimestamp);
				}
				
				if (validityTimestamp != -1) {
					params.put("gl_validityts", ""+validityTimestamp);
				}
				
				if (response!= null) {
					params.put("gl_response", response.toString());
				}
				
				if (uid != null) {
					params.put("gl_uid", uid);
				}
			} else {
				// Without Google licensing the server always gets gl_using=false,
				// gl_response=LICENSED and gl_uid=NA. The timestamp keys carry "NA" only when the
				// policy holds a value for them.
				uid = "NA";
				response = Policy.LicenseResponse.LICENSED;
				
				params.put("gl_using", Boolean.FALSE.toString());

				if (responseTimestamp != -1) {
					params.put("gl_lastresponsets", "NA");
				}

				if (validityTimestamp != -1) {
					params.put("gl_validityts", "NA");
				}
				
				if (response!= null) {
					params.put("gl_response", response.toString());
				}
				if (uid != null) {
					params.put("gl_uid", uid);
				}
				
			}

		try {
			HttpConnection.httpCall(this.bootstrapUrl, "license", params, responseHandler, runAsync);
		} catch (Exception e) {
			// Callers that hold the task can read the failure through error(), while the handler
			// is told through errorOccured.
			exceptionInfo = new JTExceptionInfo(e);

			responseHandler.errorOccured(exceptionInfo);
		}
	}
}
