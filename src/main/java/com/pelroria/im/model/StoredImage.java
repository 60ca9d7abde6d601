/*
 * Holds one cached image as bytes, with the time it was last updated and the key it is stored
 * under in the application's object store. The instance and static store, load and remove methods
 * all pass that key to PelroriaIM's storeObject, loadObject and removeObject. Only the bytes and
 * the timestamp are serialized, so cacheKey is not restored by readExternal and must be set again
 * if needed. hasExpired compares lastUpdated against a caller-given lifetime or the 12-hour
 * default.
 */
package com.pelroria.im.model;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;

public class StoredImage implements Externalizable {

    private byte[] imageData;
    private long lastUpdated;
    private String cacheKey;

    /**
     * This is the log tag shared by every log call in this class.
     */
    private static String LOG_TAG = "StoredImage";

    // set this default for now to 12 hours
    public static long DEFAULT_EXPIRATION_TIME = Util.HOUR * 12;

    public StoredImage() {
    }

    public StoredImage(byte[] imageData, String cacheKey, long lastUpdated) {
        this.imageData = imageData;
        this.cacheKey = cacheKey;
        this.lastUpdated = lastUpdated;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] data) {
        imageData = data;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long updated) {
        lastUpdated = updated;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String key) {
        cacheKey = key;
    }

    public boolean hasImageData() {
        // Treats both null and zero-length data as having no image, so store methods skip empty
        // images.
        return imageData != null && imageData.length != 0;
    }

    // a non-positive value falls back to the default expiration time
    public boolean hasExpired(long expireMilliSeconds) {
        // With 0 or a negative argument, DEFAULT_EXPIRATION_TIME (12 * Util.HOUR) is used. The
        // image has expired only once now is strictly past lastUpdated plus that lifetime.
        long expiration = (expireMilliSeconds <= 0 ? DEFAULT_EXPIRATION_TIME : expireMilliSeconds);
        return (System.currentTimeMillis() > lastUpdated + expiration);
    }

    public void store() {
        // Without data or a key nothing is written, and nothing is logged either.
        if (hasImageData() && cacheKey != null) {
            if (Log.debugEnabled()) Log.d(LOG_TAG, "storing image for " + cacheKey);

            PelroriaIM.getInstance().storeObject(this, cacheKey);
        }
    }

    public void remove() {
        if (Log.debugEnabled()) Log.d(LOG_TAG, "removing image for " + cacheKey);

        // Logs even when the key is null, but removes only when a key is set.
        if (cacheKey != null) {
            PelroriaIM.getInstance().removeObject(cacheKey);
        }
    }

    public static StoredImage load(String cacheKey) {
        if (Log.debugEnabled()) Log.d(LOG_TAG, "loading image for " + cacheKey);

        // Returns whatever loadObject gives for the key, cast to StoredImage. The cacheKey of the
        // loaded object is left unset by readExternal.
        StoredImage img = (StoredImage) PelroriaIM.getInstance().loadObject(cacheKey);
        return img;
    }

    public static void store(StoredImage img, String cacheKey) {
        // Unlike the instance method, this version does not check the key. It checks only that
        // there is image data.
        if (img.hasImageData()) {
            PelroriaIM.getInstance().storeObject(img, cacheKey);
        }
    }

    public static void remove(String cacheKey) {
        PelroriaIM.getInstance().removeObject(cacheKey);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // A null array is replaced by an empty one, changing this object, so readExternal always
        // finds an array to read.
        if (imageData == null) imageData = new byte[0];
        // The bytes are written as an object and the timestamp as a primitive long. cacheKey is
        // not written.
        out.writeObject(imageData);
        out.writeLong(lastUpdated);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        // Any failure here, including running out of memory on a large image, is logged and
        // swallowed. The fields left unread keep their defaults, so hasImageData is false after a
        // failed read.
        try {
            imageData = (byte[]) in.readObject();
            lastUpdated = in.readLong();
        } catch (OutOfMemoryError oom) {
            if (Log.errorEnabled()) Log.e(LOG_TAG, "readExternal", oom);
        } catch (OptionalDataException oe) {
            if (Log.errorEnabled()) Log.e(LOG_TAG, "optional data exception possibly because of trying to read data that's not available. Has the object version changed? new fields added? ");
        } catch (IOException e) {
            if (Log.errorEnabled()) Log.e(LOG_TAG, "Exception in readExternal", e);

        }
    }
}
