/*
 * A piece of message text whose kind is read through its is-methods; the base class answers false
 * to every kind and gives no URL, so subclasses say what they are.
 */
package com.pelroria.im.splicer;

import java.util.List;

/**
 * A piece of message text; the segmentors split spliceable segments into more specific ones.
 */
public class Segment {

    private String text;

    public Segment (String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isPlainText() {
        return false;
    }

    public boolean isSpliceable() {
        return false;
    }

    public boolean isHyperLink() {
        return false;
    }

    public String url() {
        return null;
    }

    /**
     * True only if every segment is plain text, so an empty list gives true; any base Segment in
     * the list makes it false.
     */
    public static boolean isPlainTextOnly(List<Segment> segments) {
        for (Segment segment : segments) {
            if (!segment.isPlainText()) {
                return false;
            }
        }
        return true;
    }

}
