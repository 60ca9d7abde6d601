/*
 * Hyperlink segment whose url() gives back its own text unchanged as the link target.
 */
package com.pelroria.im.splicer;

public class URLSegment extends Segment {

    public URLSegment (String text) {
        super(text);
    }

    @Override
    public boolean isHyperLink() {
        return true;
    }

    @Override
    public String url() {
        String url = getText();
        return url;
    }

}
