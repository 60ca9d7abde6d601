/*
 * Plain-text segment that reports itself spliceable, so Splice passes it to each Segmentor for
 * further splitting.
 */
package com.pelroria.im.splicer;

public class TextSegment extends Segment {

    public TextSegment (String text) {
        super(text);
    }
    
    @Override
    public boolean isPlainText() {
        return true;
    }

    @Override
    public boolean isSpliceable() {
        return true;
    }

}
