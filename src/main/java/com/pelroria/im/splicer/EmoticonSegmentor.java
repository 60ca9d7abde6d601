/*
 * Segmentor that Splice adds when emoticons are enabled; splice returns a new empty list.
 */
package com.pelroria.im.splicer;

import java.util.ArrayList;
import java.util.List;

public class EmoticonSegmentor implements Segmentor {

    @Override
    public List<Segment> splice(Segment segment, String service) {
        return new ArrayList<Segment> (0);
    }

}
