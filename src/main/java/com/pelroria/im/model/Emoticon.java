package com.pelroria.im.model;

import android.graphics.drawable.BitmapDrawable;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;

/**
 * emoticon
 * an emoticon has an iconic resource and a set of text representations
 * for scanning messages for emoticons and for generating them for an export format first text
 * representation is used
 */
public class Emoticon {
    String[] texts;
    int resource;
    String name;
    boolean hidden = false;

    /**
     * construct emoticon
     * @param name emoticon name
     * @param resoureName emoticon image resource name
     * @param texts list of text representations
     */
    public Emoticon( String name, String resoureName, String[] texts ) {
        this(name, resoureName, texts, false);
    }

    public Emoticon( String name, String resoureName, String[] texts, boolean hidden ) {
        this.texts = texts;
        this.name = name;
        String packageName = PelroriaIM.getInstance().getPackageName();
        this.resource = PelroriaIM.getInstance().getResources().getIdentifier("em_" + resoureName, "drawable", packageName );
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * get image resource ID representing this emoticon
     * @return resource ID
     */
    public int getResource() {
        return resource;
    }

    /**
     * get emoticon as BitmapDrawable
     * @return BitmapDrawable
     */
    public BitmapDrawable getDrawable() {
        BitmapDrawable drawable = null;
        try {
            drawable = ResourceUtils.getDrawableForResource(resource);
        }
        catch( Exception e ) {
            Log.e( "Emoticons", "Emoticon missing: name=" + name, e );
        }
        return drawable;

    }

    /**
     * get emoticon name
     * @return emoticon name
     */
    public String getName() {
        return name;
    }

    /**
     * get default (primary) text representation
     * @param service service name (unused)
     * @return text representation
     */
    public String getDefaultTextRepresentation(String service) {
        return this.texts[0];
    }

    public int getImgWidth() {
        return getDrawable().getIntrinsicWidth();
    }
}
