/*
 * One splitting pass: maps a segment and service to replacement segments.
 */
package com.pelroria.im.splicer;

import java.util.List;

public interface Segmentor {

    public List<Segment> splice(Segment segment, String service);

}
