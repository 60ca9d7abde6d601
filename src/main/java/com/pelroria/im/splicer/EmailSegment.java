/*
 * Segment type whose only change is to report its text as a hyperlink.
 */
package com.pelroria.im.splicer;

public class EmailSegment extends Segment {

    public EmailSegment (String text) {
        super(text);
    }

    @Override
    public boolean isHyperLink() {
        return true;
    }

}
