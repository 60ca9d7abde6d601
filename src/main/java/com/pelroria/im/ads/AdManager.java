/*
 * Keeps the app's ad state in one lazily created shared instance. That state is two show flags and
 * a purchase flag kept in private SharedPreferences, plus a weighted list of ad sources parsed
 * from a JSON configuration. The configuration is downloaded over HTTP from a formatted URL and
 * cached in preferences, and the cache is reread when offline or when the download yields nothing.
 * Callers check shouldStartAdRotation, pick a source with getRation or by index with getRollover,
 * and turn it into a network-specific Adapter with getAdapter. Flag and configuration changes are
 * announced with an AD_CONFIG_CHANGED notification.
 */
package com.pelroria.im.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.billing.AdsInAppPurchaseService;
import com.pelroria.im.network.NetworkState;
import com.pelroria.im.util.FileUtils;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.TextUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

    private static AdManager instance;

    /**
     * Thirty minutes, 1,800,000 ms; checkNewConfig refetches only once this much time has passed
     * since the last successful download.
     */
    private static final int CONFIG_TIMEOUT = 30 * 60 * 1000; // millis

    /**
     * getAdapter tries the numeric type codes below first and falls back to matching these names.
     */
    private static final String ADAPTER_NAME_GREYSTRIPE = "greystripe";
    private static final String ADAPTER_NAME_JUMPTAP = "jumptap";
    private static final String ADAPTER_NAME_HUNTS= "huntsmobile";
    private static final String ADAPTER_NAME_MOBFOX = "mobfox";

    private static final int ADAPTER_TYPE_ADMOB = 1;
    private static final int ADAPTER_TYPE_MILLENIAL = 6;
    private static final int ADAPTER_TYPE_EVENT = 17;
    private static final int ADAPTER_TYPE_INMOBI = 18;

    /**
     * fetchConfig fills %s with the key and %d with ADWHIRL_VERSION, so a URL set through
     * setAdwhirlUrl must keep the same two placeholders in that order.
     */
    private static final String DEFAULT_ADWHIRL_URL = "http://mob.adwhirl.com/getInfo.php?appid=%s&appver=%d&client=2";
    private static final int ADWHIRL_VERSION = 300;
    private static final String ADWHIRL_TEST_KEY = "YOUR_ADWHIRL_TEST_KEY";

    private static final String PACKAGE_ADWHIRL_KEY = "ADWHIRL_KEY";

    /**
     * Preference file name and the short keys under which the flags, the overrides and the last
     * downloaded JSON are stored.
     */
    private static final String AD_CONFIGURATION_PREFERENCES = "acp";
    private static final String KEY_ADWHIRL_KEY = "awk";
    private static final String KEY_ADWHIRL_URL = "aurl";
    private static final String KEY_SERVER_FLAG = "sf";
    private static final String KEY_CLIENT_FLAG = "cf";
    private static final String KEY_PURCHASE_MADE = "pm";
    private static final String KEY_JSON = "json";

    /**
     * Static, but filled by the constructor from the device id; they stay null when no id is
     * available.
     */
    private static String android_id_odin;
    private static String android_id_md5;

    /**
     * Sum of all ration weights from the last parse; getRation scales its random draw by it.
     */
    private int total_weight;

    public Extra extra;
    public List<Ration> rations;

    /**
     * Zero until the first successful download, so the first checkNewConfig call always fetches.
     */
    private long config_last_updated;

    private String adwhirl_key;
    private String adwhirl_url;
    private boolean serverFlagShowAds;
    private boolean clientFlagShowAds;

    private boolean purchaseMade;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdManager() {
        SharedPreferences prefs = getPreferences();
        // Defaults when nothing is stored: the key comes from package info, the server flag is
        // off, the client flag is on only for the free app, no purchase is recorded and the
        // built-in URL is used. With the server flag off, no ads show until
        // setServerFlagShowAds(true) is called.
        adwhirl_key = prefs.getString(KEY_ADWHIRL_KEY, Util.getPackageInfo(PACKAGE_ADWHIRL_KEY));
        serverFlagShowAds = prefs.getBoolean(KEY_SERVER_FLAG, false);
        clientFlagShowAds = prefs.getBoolean(KEY_CLIENT_FLAG, !PelroriaIM.isPaidApp());
        purchaseMade = prefs.getBoolean(KEY_PURCHASE_MADE, false);
        adwhirl_url = prefs.getString(KEY_ADWHIRL_URL, DEFAULT_ADWHIRL_URL);
        if (Log.debugEnabled()) Log.d("", "serverFlag=" + serverFlagShowAds + ", clientFlag=" + clientFlagShowAds);
        extra = new Extra();
        rations = new ArrayList<Ration>();

        String android_id = Util.getAndroidId();
        if (android_id != null) {
            android_id_odin = Util.getODIN1(android_id);
            android_id_md5 = Util.getMD5(android_id);
        }
    }

    public void initialize() {
        // Paid builds skip the download here.
        if (!PelroriaIM.isPaidApp()) {
            fetchConfig();
        }
    }

    public void removeAdsPurchased() {
        if (Log.debugEnabled()) Log.d("AdManager", "removeAdsPurchased");
        // Clearing the client flag alone makes shouldShowAds false; both flags are stored before
        // listeners are told.
        clientFlagShowAds = false;
        purchaseMade = true;
        store(KEY_CLIENT_FLAG, clientFlagShowAds);
        store(KEY_PURCHASE_MADE, purchaseMade);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.AD_CONFIG_CHANGED, this, null);
        PelroriaIM.getInstance().showMessage("Purchase Verified");
    }

    public void removeAdsNotPurchased() {
        if (Log.debugEnabled()) Log.d("AdManager", "removeAdsNotPurchased");
        // A failed verification turns ads back on but leaves any recorded purchase flag as it was.
        clientFlagShowAds = true;
        store(KEY_CLIENT_FLAG, clientFlagShowAds);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.AD_CONFIG_CHANGED, this, null);
        PelroriaIM.getInstance().showMessage("Purchase Could Not Be Verified");
    }

    public void setAdwhirlKey(String key) {
        this.adwhirl_key = key;
        store(KEY_ADWHIRL_KEY, key);
        // fetchConfig, including its network request, runs on the caller's thread here.
        fetchConfig();
    }

    public void setAdwhirlUrl(String url) {
        this.adwhirl_url = url;
        store(KEY_ADWHIRL_URL, url);
        fetchConfig();
    }

    public void setServerFlagShowAds(boolean flag) {
        if (Log.debugEnabled()) Log.d("", "setServerFlag: " + flag);
        this.serverFlagShowAds = flag;
        store(KEY_SERVER_FLAG, flag);
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.AD_CONFIG_CHANGED, this, null);
    }

    public String getAdwhirlKey() {
        // A missing or empty stored key falls back to the package info value on each call.
        if (TextUtils.isEmpty(adwhirl_key)) {
            adwhirl_key = Util.getPackageInfo(PACKAGE_ADWHIRL_KEY);
        }
        return adwhirl_key;
    }

    public String getAdwhirlUrl() {
        if (TextUtils.isEmpty(adwhirl_url)) {
            adwhirl_url = DEFAULT_ADWHIRL_URL;
        }
        return adwhirl_url;
    }

    /**
     * For ads to show up, both server and client flags must be on
     */
    public boolean shouldShowAds() {
        return clientFlagShowAds && serverFlagShowAds;
    }

    public boolean purchaseMade() {
        return purchaseMade;
    }

    public int getCycleTime() {
        return extra.cycle_time;
    }

    public String getAndroidIdOdin() {
        return android_id_odin;
    }

    public String getAndroidIdMD5() {
        return android_id_md5;
    }

    /**
     * Returns true if ads are returning and client and server flags are both on.
     */
    public boolean shouldStartAdRotation() {
        if (Log.debugEnabled()) Log.d("AdManager", "startAdRotation: " + (areAdsReturning() && shouldShowAds()));
        // Also requires at least one parsed ration.
        return areAdsReturning() && shouldShowAds();
    }

    public Ration getRation() {
        // choose from list
        // takes weighting into account
        Random r = new Random();
        // Picks a point in [0, total_weight) and walks the cumulative weights. With weights 50,
        // 30, 20 and a draw of 65.2, the sums 50 then 80 stop at the second ration. An empty list
        // returns null; if no sum reaches the draw, the last ration is returned.
        double selected = r.nextDouble() * total_weight;
        double s = 0;
        Ration ration = null;
        for (Iterator itr = rations.iterator(); itr.hasNext(); ) {
            ration = (Ration)itr.next();
            s += ration.getWeight();
            if (s >= selected) {
                break;
            }
        }
        return ration;
    }

    public Ration getRollover(int idx) {
        // Index into the sorted ration list; any index outside the list gives null.
        return (rations != null && idx < rations.size() && idx >= 0) ? rations.get(idx) : null;
    }

    public void checkNewConfig() {
        if (Log.debugEnabled()) Log.d("AdManager", "checkNewConfig");
        // check whether new config should be fetched
        if (System.currentTimeMillis() > config_last_updated + CONFIG_TIMEOUT) {
            // With config_last_updated at 0 the first check always passes. The download runs on a
            // background thread, so the notification from fetchConfig is posted from that thread
            // too.
            PelroriaIM.getInstance().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    fetchConfig();
                }
            });
        }
    }

    private void fetchConfig() {
        if (Log.debugEnabled()) Log.d("AdManager", "fetchConfig");

        SharedPreferences prefs = getPreferences();
        String config_json = null;
        // Offline: reuses the cached JSON if there is one and returns without posting
        // AD_CONFIG_CHANGED.
        if (!NetworkState.isConnected()) {
            config_json = prefs.getString(KEY_JSON, null);
            if (config_json != null) {
                parseConfigurationString(config_json);
            }
            return;
        }
        HttpClient httpClient = new DefaultHttpClient();
        // Example: key "abc" gives appid=abc&appver=300&client=2 in the query.
        String url = String.format(getAdwhirlUrl(), getAdwhirlKey(), ADWHIRL_VERSION);
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (Log.debugEnabled()) Log.d("AdManager", "fetchConfig status: " + httpResponse.getStatusLine().toString());
            HttpEntity httpEntity = httpResponse.getEntity();
            // The body is cached and the timestamp updated only when a response entity exists; an
            // exception leaves both as they were.
            if (httpEntity != null) {
                InputStream inputStream = httpEntity.getContent();
                config_json = FileUtils.convertStreamToString(inputStream);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_JSON, config_json);
                editor.commit();
                config_last_updated = System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (Log.errorEnabled()) Log.e("AdManager", "fetchConfig", e);
        }
        // A failed or empty download falls back to the last cached JSON.
        if (TextUtils.isEmpty(config_json)) {
            config_json = prefs.getString(KEY_JSON, null);
        }
        parseConfigurationString(config_json);
        // Posted after every online attempt, even when the configuration did not change.
        NotificationCenter.sharedCenter().postNotification(Notifiable.Type.AD_CONFIG_CHANGED, this, null);
    }

    private void parseConfigurationString(String config_json) {
        if (Log.debugEnabled()) Log.d("AdManager", "parseConfigurationString: " + config_json);
        try {
            final Gson gson = new Gson();

            // Expects a top-level object with an "extra" object and a "rations" array; bad JSON or
            // a missing part is caught below and logged.
            final JSONObject json = new JSONObject(config_json);

            // process extra
            final JSONObject json_extra = json.getJSONObject("extra");
            final Extra extra = gson.fromJson(json_extra.toString(), new TypeToken<Extra>(){}.getType());

            // process rations
            final JSONArray json_rations = json.getJSONArray("rations");
            final List<Ration> rations = gson.fromJson(json_rations.toString(), new TypeToken<List<Ration>>(){}.getType());
            total_weight = 0;
            // Sorted by Ration's own ordering, so getRollover indices follow that order; each
            // ration is initialized before its weight is summed.
            Collections.sort(rations);
            for (Ration ration : rations) {
                ration.initialize();
                total_weight += ration.getWeight();
            }
            // extra and rations are swapped in only after everything has parsed, so a failure
            // keeps the previous ones.
            this.extra = extra;
            this.rations = rations;
        } catch (Exception e) {
            Log.e("AdManager", e);
        }
    }

    public boolean areAdsReturning() {
        // Only a non-empty parsed list counts as ads returning.
        return rations != null && !rations.isEmpty();
    }

    private SharedPreferences getPreferences() {
        return PelroriaIM.getInstance().getSharedPreferences(AD_CONFIGURATION_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously and returns once the value is stored.
     */
    private void store(String key, String val) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    private void store(String key, boolean val) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.commit();
    }

    public Adapter getAdapter(Ration ration, AdView adView) {
        try {
            // Type codes are checked before names, so a ration with a matching type is never
            // looked up by name. Unmatched rations and failures in an adapter constructor give
            // null.
            if (ration.getType() == ADAPTER_TYPE_ADMOB) {
                return new AdapterAdmob(ration, adView);
            } else if (ration.getType() == ADAPTER_TYPE_INMOBI) {
                return new AdapterInmobi(ration, adView);
            } else if (ration.getType() == ADAPTER_TYPE_MILLENIAL) {
                return new AdapterMillenial(ration, adView);
            } else if (ADAPTER_NAME_GREYSTRIPE.equals(ration.getName())) {
                return new AdapterGreystripe(ration, adView);
            } else if (ADAPTER_NAME_JUMPTAP.equals(ration.getName())) {
                return new AdapterJumptap(ration, adView);
            } else if (ADAPTER_NAME_HUNTS.equals(ration.getName())) {
                return new AdapterHunts(ration, adView);
            } else if (ADAPTER_NAME_MOBFOX.equals(ration.getName())) {
                return new AdapterMobfox(ration, adView);
            }
        } catch (Exception e) {
            if (Log.errorEnabled()) Log.e("AdManager", "getAdapter", e);
        }
        return null;
    }

    // STATIC METHODS

    public static void launchRemoveAdsPurchase(Activity activity) {
        if (Log.debugEnabled()) Log.d("AdManager", "checkAdsPurchased");
        AdsInAppPurchaseService purchaseService =
                new AdsInAppPurchaseService(activity, new AdsInAppPurchaseService.InAppPurchaseServiceListener() {
                    @Override
                    public void purchaseStateChanged(boolean successful) {
                        return;
                    }
                });
        purchaseService.requestRemoveAdsPurchase();
    }

    public static void checkAdsPurchase(Activity activity, boolean skipMessage) {
        if (Log.debugEnabled()) Log.d("AdManager", "checkAdsPurchased");
        AdsInAppPurchaseService purchaseService =
                new AdsInAppPurchaseService(activity, new AdsInAppPurchaseService.InAppPurchaseServiceListener() {
                    @Override
                    public void purchaseStateChanged(boolean successful) {
                        return;
                    }
                });
        // Restores earlier purchases; skipMessage is passed straight to the service.
        purchaseService.requestRestorePurchases(skipMessage);
    }

    public static void removeAdClick(View view) {
        // only launch the purchase when the view lives inside an activity
        if (view.getContext() instanceof Activity) {
            Activity activity = (Activity)view.getContext();
            AdManager.launchRemoveAdsPurchase(activity);
        }
    }

    public static void removeAdClick(Activity activity) {
        AdManager.launchRemoveAdsPurchase(activity);
    }


}
