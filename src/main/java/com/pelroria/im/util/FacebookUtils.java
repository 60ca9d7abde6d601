/*
 * Keeps locally stored Facebook accounts in step with the Graph API. updateFacebookAccounts passes
 * each stored Facebook account to updateFacebookAccount, which reads the saved access token, asks
 * AsyncFacebookRunner for the "me" profile and gives the reply to updateAccountFromResponse in the
 * listener callback. That method parses the JSON, copies the profile fields onto the matching
 * account, saves it and updates stats. Smaller helpers pull a UID out of a chat handle, build
 * profile-picture URLs, list login permissions and report whether a hardware keyboard is showing.
 */
package com.pelroria.im.util;

import android.content.res.Configuration;
import android.os.Bundle;

import com.pelroria.im.Constants;
import com.pelroria.im.model.Account;
import com.pelroria.im.model.Stats;
import com.pelroria.im.model.User;
import com.pelroria.im.model.UserAccount;
import com.pelroria.im.storage.AccountDataSource;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils implements Constants {

    public static UserAccount updateAccountFromResponse(String response) {

        try {
            JSONObject jsonFBResponse = com.facebook.android.Util.parseJson(response);

            if (Log.debugEnabled()) {
                Log.d("FacebookUtils", "response: " + jsonFBResponse);
            }

            // The account is found or created from the "fbim" type and the profile "id". A missing
            // "id" or "name" throws JSONException, so nothing is saved and null is returned.
            UserAccount userAccount = User.getInstance().getOrCreateAccount("fbim", jsonFBResponse.getString("id"));

            userAccount.setProperty("fbUsername", jsonFBResponse.getString("name"));

            // Optional fields are written only when present, so an absent key leaves any earlier
            // value on the account unchanged.
            if (jsonFBResponse.has("gender")) {
                userAccount.setProperty("fbGender", jsonFBResponse.getString("gender"));
            }
            
            if (jsonFBResponse.has("birthday")) {
                userAccount.setProperty("fbDOB", jsonFBResponse.getString("birthday"));
            }

            if (jsonFBResponse.has("location")) {
                JSONObject locationJSON = jsonFBResponse.getJSONObject("location");
                if (locationJSON != null) {
                    if (locationJSON.has("name")) {
                        userAccount.setProperty("fbLocation", locationJSON.getString("name"));
                    }
                }

            }

            AccountDataSource.saveAccount(userAccount);

            Stats.getInstance().updateFacebookStats(userAccount);

            return userAccount;

        } catch (JSONException e) {
            if (Log.errorEnabled()) {
                Log.e("FBUdate", "", e);
            }
        } catch (FacebookError error) {
            if (Log.errorEnabled()) {
                Log.e("FBUdate", "", error);
            }
        }
        // Reached when parsing fails, a required field is missing, or the response carries a
        // Facebook error.
        return null;
    }

    /**
     * Facebook handles in format "[-]<UID>@chat.facebook.com"
     * parses out the UID
     */
    public static String parseFacebookUIDFromHandle(String fbChatUsername) {
    	// Null, empty, or handles without "@" yield null before any substring work.
    	if (! TextUtils.isNotEmpty(fbChatUsername) || ! fbChatUsername.contains("@")) {
    		return null;
    	}
    	
    	String ret = null;
    	
    	try {
    		ret = fbChatUsername.substring(fbChatUsername.startsWith("-") ? 1 : 0, 
					fbChatUsername.indexOf("@"));
    	} catch (Exception e) {
    		if (Log.errorEnabled()) {
    			Log.e("FacebookUtils", "parseFacebookUIDFromHandle, fbChatUsername=" + fbChatUsername, e);
    		}
    	}
		return ret;
    }
    
    public static String getUrlForAccount(Account account) {
    	return getUrlForAccount(account, false);
    }
    
    /**
     * Gets Facebook icon url for the specified account. 
     * Both values of largeImage currently give the "normal" size.
     */
    public static String getUrlForAccount(Account account, boolean largeImage) {
    	String imageSize = largeImage ? "normal" : "normal";
		String ret = null;

	       // Own accounts ask for "me" with their stored token. Other accounts use the UID parsed
	       // from their handle and need no token.
	       if (account instanceof UserAccount) {
				String accessToken = ((UserAccount)account).getExtendedProperty("fbaccessToken");
	    	   ret = "https://graph.facebook.com/me/picture?type=" + imageSize + "&access_token=" + accessToken;
	    	   
	       } else {    	   
	    	   String uid = FacebookUtils.parseFacebookUIDFromHandle(account.getUsername());
	    	   ret = "https://graph.facebook.com/" + uid + "/picture?type=" + imageSize;
	       }
	    return ret;
	}

    /**
     * Refreshes the fields in the given account from Facebook using graph api.
     */
    public static void updateFacebookAccount(final UserAccount account) {

        final String accessToken = account.getExtendedProperty("fbaccessToken");
        // Without a stored token, no Graph request or icon request is made.
        if (!TextUtils.isNotEmpty(accessToken)) {
            return;
        }

        final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        final AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebook);

        Runnable taskRunnable = new Runnable() {
            public void run() {
                // build query params for the Graph API
                Bundle params = new Bundle();
                params.putString("access_token", accessToken);

                // ask the Graph Api for the user's own profile
                facebookRunner.request("me", params, new BaseRequestListener() {
                    public void onComplete(String response, Object state) {
                        // The return value is dropped. The account to update is found again from
                        // the response's "id", not taken from the account passed in.
                        FacebookUtils.updateAccountFromResponse(response);
                    }

                });

                // The icon is requested right after the profile request is queued, so it does not
                // wait for the refreshed fields.
                FacebookIcons.requestIcon(account);
            }
        };

        // run() is called directly, so this body runs on the caller's thread. Only the Graph
        // request itself is handed to AsyncFacebookRunner.
        taskRunnable.run();
    }

    /**
     * This function goes through all the stored facebook accounts and updates
     * them from facebook graph API.
     */
    public static void updateFacebookAccounts() {
        List<UserAccount> fbAccounts = User.getInstance().getFacebookAccounts();
        if (fbAccounts.isEmpty()) {
            return;
        }

        // Each account starts its own request, and the loop does not wait for any of them to
        // finish.
        for (UserAccount account : fbAccounts) {
            updateFacebookAccount(account);
        }
    }

	public static String[] permissions() {
		return new String[] { "publish_stream", "xmpp_login", "offline_access" };
	}

	public static boolean isHardKeyboardShown() {
		
		// True only when the configuration reports the hard keyboard as not hidden. Every other
		// value, including undefined, gives false.
		return Util.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

}
