/*
 * Keeps a process-wide in-memory bitmap cache of soft references, keyed by cache key or URL.
 * Lookups fall back to stored bytes: StoredImage for the wallpaper and BuddyIconDataSource for
 * icons. When an account's Facebook icon needs an update, the URL is recorded against that account
 * and loaded through the app's ImageLoader, with the singleton as listener. imageLoaded then
 * decodes the data, caches and saves it, and posts a change notification for buddies or user
 * accounts. Other account types are dropped.
 */
package com.pelroria.im.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.storage.BuddyIconDataSource;
import com.pelroria.im.util.BitmapUtils;
import com.pelroria.im.util.FacebookUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

// an object for emulating a C-style global for things loaded from the server
// right now, this is mainly for fetching buddy icons from facebook
public class ExternalImage implements ImageLoader.ImageLoadedListener, Constants {

    private static ExternalImage instance;

    /**
     * Soft references let the garbage collector reclaim bitmaps, so a key that is present can
     * still yield null.
     */
    private static HashMap<String,SoftReference<Bitmap>> bitmapcache = new HashMap<String, SoftReference<Bitmap>>();
    public static SoftReference<Drawable> houseAd;

    /**
     * Created on first call and shared after that, because image-load callbacks are delivered to
     * this one listener.
     */
    public static ExternalImage getInstance() {
        if ( instance == null ) {
            instance = new ExternalImage();
        }

        return instance;
    }

    /**
     * Maps pending URLs to the requester. A second request for the same URL replaces the earlier
     * requester, so only the latest one is handled.
     */
    private HashMap<String, Object> loadedImageObjects = new HashMap<String, Object>();

    public static void cache(String key, android.graphics.Bitmap image) {
        bitmapcache.put(key, new SoftReference<android.graphics.Bitmap>(image));
    }

    /**
     * Drops only the in-memory entry. Bytes held in storage are kept.
     */
    public static void remove(String key) {
        if (bitmapcache.containsKey(key)) {
            bitmapcache.remove(key);
        }
    }

    public static void clear() {
        bitmapcache.clear();
    }

    private static android.graphics.Bitmap get(String key) {
        // Returns null both when the key is absent and when its bitmap has been collected.
        return (bitmapcache.containsKey(key) ? bitmapcache.get(key).get() : null);
    }

    public static android.graphics.Bitmap getBitmapForCacheKey(String cacheKey) {
        return get(cacheKey);
    }

    public static android.graphics.Bitmap getBitmapForWallpaper() {
        android.graphics.Bitmap bitmap = get(Wallpaper.CACHE_KEY);

        // On a memory miss the stored bytes under the same key are decoded and cached again. The
        // result is null if neither source yields a bitmap.
        if (bitmap == null) {
            StoredImage img = StoredImage.load(Wallpaper.CACHE_KEY);

            if (img != null && img.hasImageData() ) {
                bitmap = BitmapUtils.getBitmapFromBytes(img.getImageData());

                if (bitmap != null) {
                    cache(Wallpaper.CACHE_KEY, bitmap);
                }
            }
        }

        return bitmap;
    }

    /**
     * get bitmap icon for buddy
     * caches a bitmap object that we can draw
     * caches and requests facebook icon, and notifies on ready
     */
    public static android.graphics.Bitmap getBitmapIconForBuddy(BuddyAccount buddy) {
        android.graphics.Bitmap bitmap = get(buddy.getIconCacheKey());

        if (bitmap == null) {
            bitmap = getIconFromStorage(buddy);
        }

        // The refresh is requested even when a bitmap was found. The caller gets the current
        // bitmap, possibly null, now, and a BUDDY_ICON_CHANGE notification after the download
        // decodes.
        if (buddy.facebookIconNeedsUpdate()) {
            requestIconFromFacebook(buddy);
        }

        return bitmap;
    }

    public static android.graphics.Bitmap getBitmapIconForAccount(UserAccount account) {
        android.graphics.Bitmap bitmap = get(account.getIconCacheKey());

        if (bitmap == null) {
            bitmap = getIconFromStorage(account);
        }

        // Same flow as for buddies, except the later notification is ACCOUNT_ICON_CHANGED.
        if (account.facebookIconNeedsUpdate()) {
            requestIconFromFacebook(account);
        }

        return bitmap;
    }

    private static android.graphics.Bitmap getIconFromStorage(Account account) {
        byte[] data = BuddyIconDataSource.getIconData(account);
        android.graphics.Bitmap bitmap = null;

        if (data != null) {
            bitmap = BitmapUtils.getBitmapFromBytes(data);
            // Only a decoded bitmap is cached, so bytes that fail to decode are read from storage
            // again on each call.
            if (bitmap != null) {
                cache(account.getIconCacheKey(), bitmap);
            }
        }

        return bitmap;
    }

    private static void requestIconFromFacebook(Account account) {
        String url = FacebookUtils.getUrlForAccount(account);
        // The requester is registered before the load starts, so imageLoaded can find it even if
        // the loader calls back right away.
        getInstance().loadedImageObjects.put(url, account);
        PelroriaIM.getInstance().getImageLoader().loadImage(url, getInstance());
    }

    @Override
    public void imageLoaded( String url, byte[] data) {
        // Removing the entry means each response is handled once, and URLs with no entry are
        // ignored.
        Object obj = loadedImageObjects.remove(url);

        if (obj != null) {
            if (obj instanceof BuddyAccount) {
                BuddyAccount ba = (BuddyAccount)obj;
                android.graphics.Bitmap bitmap = BitmapUtils.getBitmapFromBytes(data);

                // If decoding fails, nothing is cached or saved, no notification is posted and
                // facbookIconUpdated is not called.
                if (bitmap != null) {
                    cache(ba.getIconCacheKey(), bitmap);
                    BuddyIconDataSource.saveBuddyIcon(ba, data);
                    ba.facbookIconUpdated();
                    NotificationCenter.sharedCenter().postNotification(Notifiable.Type.BUDDY_ICON_CHANGE, this, ba);
                }
            } else if (obj instanceof UserAccount) {
                UserAccount ua = (UserAccount)obj;
                android.graphics.Bitmap bitmap = BitmapUtils.getBitmapFromBytes(data);

                if (bitmap != null) {
                    cache(ua.getIconCacheKey(), bitmap);
                    // The icon is saved to storage as well as cached, so getIconFromStorage can
                    // rebuild it after the soft reference is cleared.
                    BuddyIconDataSource.saveAccountIcon(ua, data);
                    ua.facbookIconUpdated();
                    NotificationCenter.sharedCenter().postNotification(Notifiable.Type.ACCOUNT_ICON_CHANGED, this, ua);
                }
            } else if (obj instanceof HashMap) {
                HashMap map = (HashMap)obj;
                android.graphics.Bitmap bitmap;

                if (map.containsKey("size")) {
                    int size = (Integer)map.get("size");
                    bitmap = BitmapUtils.resizeBitmap(data, size);
                } else {
                    bitmap = BitmapUtils.getBitmapFromBytes(data);
                }

                if (bitmap != null) {
                    boolean store = map.containsKey("store") && (Boolean)map.get("store");
                    cache(url, bitmap);

                    if (store) {
                        StoredImage img = new StoredImage(data, url, System.currentTimeMillis());
                        img.store();
                    }

                    NotificationCenter.sharedCenter().postNotification(Notifiable.Type.NOTIFICATION_IMAGE_LOADED, this, url);
                }
            }
        }
    }
}
