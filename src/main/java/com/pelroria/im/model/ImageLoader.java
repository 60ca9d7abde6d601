/*
 * Fetches a URL through HttpConnection.getFromHttpUrl and passes the whole response body as bytes,
 * together with the URL, to the caller's listener.
 */
package com.pelroria.im.model;

import com.pelroria.im.network.HttpConnection;
import com.pelroria.im.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Loads an image from a URL on a background thread and hands its bytes to a listener.
 */
public class ImageLoader {
    private static final String LOG_TAG = "ImageLoader";

    public interface ImageLoadedListener {
        void imageLoaded(String url, byte[] data);
    }

    public void loadImage(final String url, final ImageLoadedListener listener) {
        HttpConnection.getFromHttpUrl(url, true, new HttpConnection.HttpResponseHandler() {
            public void responseReceived(HttpResponse resp) {
                try {
                    // If reading the body fails, the error is logged and the listener is not
                    // called. An HTTP error is only logged at debug level, so a failed load never
                    // reaches the listener.
                    listener.imageLoaded(url, EntityUtils.toByteArray(resp.getEntity()));
                } catch (Exception e) {
                    if (Log.errorEnabled()) {
                        Log.e(LOG_TAG, "loadImage " + url, e);
                    }
                }
            }

            public void handleError(int responseCode, Exception e) {
                if (Log.debugEnabled()) {
                    Log.d(LOG_TAG, "loadImage failed " + url + ", code " + responseCode);
                }
            }
        });
    }
}
