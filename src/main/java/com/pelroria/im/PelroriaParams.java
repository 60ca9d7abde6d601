/*
 * Holds one process-wide set of app and device parameters. Device fields are copied from
 * android.os.Build when the instance is built, while version, device id, app hash and push ids are
 * set later by callers. getInstance creates the single instance lazily, and getDeviceInfo joins
 * several fields into one pipe-separated string. The client key is not stored here: it is read
 * from and written to the license of the application's policy, so it only exists when a license is
 * present.
 */
package com.pelroria.im;

import com.pelroria.im.model.License;
import com.pelroria.im.util.Log;

import java.util.Locale;

/**
 * Contains application and device specific parameters
 */

public class PelroriaParams {

    /**
     * Initial value of c2DMSender, kept until setC2DMSender replaces it.
     */
    private static final String DEFAULT_C2DM_SENDER_ID = "pushsender@mail.example";

    final static String LOG_TAG = "PelroriaParams";

    /**
     * Single shared instance, set by the first getInstance call whose construction succeeds; it
     * stays null after a failed construction.
     */
    static PelroriaParams instance;

    /* Application specific */
    private int versionCode;
    private String versionName;
    private String appHash;

    /* Device specific */
    private String deviceID;
    /**
     * Build values are copied once at construction. MODEL is read into both deviceModel and
     * deviceBuildModel, so the two always hold the same string.
     */
    private final String buildDevice = android.os.Build.DEVICE;
    private final String deviceModel = android.os.Build.MODEL;
    private final String osBuildBrand = android.os.Build.BRAND;
    private final String deviceOS = android.os.Build.VERSION.RELEASE;
    private final String deviceDisplay = android.os.Build.DISPLAY;
    private final String deviceHost = android.os.Build.HOST;
    private final String deviceBuildID = android.os.Build.ID;
    private final String deviceBuildModel = android.os.Build.MODEL;
    private final String deviceBuildUser = android.os.Build.USER;
    private final String deviceManuacturer = android.os.Build.MANUFACTURER;
    /**
     * Construction calls PelroriaIM.getInstance().getAppDeviceName(), so it depends on PelroriaIM
     * being usable. If that call throws, construction fails and getInstance catches the exception.
     */
    private final String deviceName = PelroriaIM.getInstance().getAppDeviceName();

    private String c2DMSender = DEFAULT_C2DM_SENDER_ID;      // static per app paramater to use as sender of c2dm message
    private String c2DMRegistrationID;  // unique per device

    public static PelroriaParams getInstance() {
    	try
    	{
	        // Creates the instance on first use; later calls return the same object.
	        if (instance == null) {
	            instance = new PelroriaParams();
	        }
    	}
    	catch(Exception e)
    	{
    		// The failure is only logged, and only when error logging is on. The method then
    		// returns null, and since instance is still null, the next call tries construction
    		// again.
    		if (Log.errorEnabled()) Log.e(LOG_TAG, "Exception while instantiating PelroriaParams ", e);	
    	}
    	
        return instance;
    }

    /**
     * Get device description information
     * @return device description
     */
    public String getDeviceInfo() {
        // Joins make, model, os, ver and locale with | in that order, for example
        // make=D|model=M|os=13|ver=1.0|locale=en_US. An unset versionName prints as null, and
        // app_hash is appended only when it has been set.
        StringBuffer buff = new StringBuffer();
        buff.append("make=").append(deviceName);
        buff.append("|model=").append(deviceBuildModel);
        buff.append("|os=").append(deviceOS);
        buff.append("|ver=").append(versionName);
        buff.append("|locale=").append(Locale.getDefault());
        if (appHash != null) {
            buff.append("|app_hash=").append(appHash);
        }
        return buff.toString();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getOsBuildBrand() {
        return osBuildBrand;
    }

    public String getDeviceDisplay() {
        return deviceDisplay;
    }

    public String getDeviceHost() {
        return deviceHost;
    }

    public String getDeviceBuildID() {
        return deviceBuildID;
    }

    public String getDeviceBuildModel() {
        return deviceBuildModel;
    }

    public String getDeviceBuildUser() {
        return deviceBuildUser;
    }

    public String getDeviceManuacturer() {
        return deviceManuacturer;
    }

    /**
     * versionName stays null and versionCode stays 0 until the app sets them.
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionCode(int code) {
        this.versionCode = code;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * deviceID is null until this is called.
     */
    public void setDeviceID(String androidID) {
        this.deviceID = androidID;
    }

    @Override
    public String toString() {
        // Embeds getDeviceInfo, so model, os and version appear twice in the result.
        return "PelroriaParams{" +
                ", deviceID='" + deviceID + '\'' +
                ", versionName='" + versionName + '\'' +
                ", deviceInfo='" + getDeviceInfo() + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", osBuildBrand='" + osBuildBrand + '\'' +
                ", deviceOS='" + deviceOS + '\'' +
                ", deviceDisplay='" + deviceDisplay + '\'' +
                ", deviceHost='" + deviceHost + '\'' +
                ", deviceBuildID='" + deviceBuildID + '\'' +
                ", deviceBuildModel='" + deviceBuildModel + '\'' +
                ", deviceBuildUser='" + deviceBuildUser + '\'' +
                ", deviceManuacturer='" + deviceManuacturer + '\'' +
                ", apphash='" + appHash + '\'' +
                '}';
    }

    public String toStringFormatted() {
        // Writes one name= value pair per line. Unlike toString, it adds the package name from
        // PelroriaIM and leaves out getDeviceInfo and deviceName.
        return
                "deviceID= " + deviceID + "\n" +
                "versionName= " + versionName + "\n" +
                "deviceModel= " + deviceModel + "\n" +
                "osBuildBrand= " + osBuildBrand + "\n" +
                "deviceOS= " + deviceOS + "\n" +
                "deviceDisplay= " + deviceDisplay + "\n" +
                "deviceHost= " + deviceHost + "\n" +
                "deviceBuildID= " + deviceBuildID + "\n" +
                "deviceBuildModel= " + deviceBuildModel + "\n" +
                "deviceBuildUser= " + deviceBuildUser + "\n" +
                "deviceManuacturer= " + deviceManuacturer + "\n" +
                "package= " + PelroriaIM.getInstance().getPackageName() + "\n" +
                "apphash= " + appHash;
    }

    public void setAppHash(String appHash) {
        this.appHash = appHash;
    }

    public String getAppHash() {
        return appHash;
    }

    public String getClientKey() {
        // client key is associated with license
        final License license = PelroriaIM.getInstance().getPolicy().getLicense();
        // With no license on the policy the result is null, even if setClientKey was called
        // earlier.
        return license != null ? license.getClientKey() : null;
    }

    public void setClientKey(String clientKey)
    {
        // store client key in license
        final License license = PelroriaIM.getInstance().getPolicy().getLicense();
        // With no license, the new key is dropped without notice and getClientKey keeps returning
        // null.
        if (license != null)
        {
            license.setClientKey(clientKey);
        }
    }

    public void setC2DMSender(String c2DM)
    {
    	// Replaces the default sender set when the field was initialized.
    	this.c2DMSender = c2DM;
    }
    
    public String getC2DMSender()
    {
    	return c2DMSender;
    }
    
    public String getC2DMRegistrationID()
    {
    	return c2DMRegistrationID;
    }

    public void setC2DMRegistrationID(String c2DMRegistrationID)
    {
    	// The registration id is null until this is called.
    	this.c2DMRegistrationID = c2DMRegistrationID;
    }
}
