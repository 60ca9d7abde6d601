/*
 * Splits a chat message into segments. The whole text starts as one TextSegment, and each
 * Segmentor in the cached list then runs in turn. Every pass replaces each spliceable segment with
 * the pieces the Segmentor returns and passes non-spliceable segments through unchanged. The
 * Segmentor list is built lazily and kept in a static field.
 */
package com.pelroria.im.splicer;

import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.Clock;

import java.util.ArrayList;
import java.util.List;

public class Splice {

    final static String LOG_TAG = "Splice";

    /**
     * Stays null until the first getSegmentors call fills it.
     */
    static List<Segmentor> segmentors = null;

    /**
     * 将传入的字符串按照配置的拼接表达式拼接为不同的聊天内容片段。
     * 字符串按照首先拼接为一般性文本，然后将一般性文本按照配置的拼接表达式进行拼接。
     * @param text 要拼接的内容
     * @param service 协议
     */
    public static List<Segment> splice(String text, String service) {
        Clock.start();
        
        Segment segment = new TextSegment(text);
        List<Segment> segments = new ArrayList<Segment> (1);
        segments.add(segment);
        // List order is pass order, and each pass works on the previous pass's output; with no
        // segmentors the result is the single TextSegment.
        List<Segmentor> segmentors = getSegmentors();
        for (Segmentor segmentor : segmentors) {
            segments = splice(segments, segmentor, service);
        }
        return segments;
    }

    /**
     * 在某个拼接表达式上，对传入的内容片段列表进行拼接。
     */
    public static List<Segment> splice(List<Segment> segments, Segmentor segmentor, String service) {
        
        // A new list, so the caller's list is untouched and output keeps input order.
        ArrayList<Segment> retVal = new ArrayList<Segment> ();
        
        for (Segment segment : segments) {
            if (segment.isSpliceable()) {
                List<Segment> subResult = segmentor.splice(segment, service);
                retVal.addAll(subResult);
            } else {
                // non-spliceable segments are kept as they are
                retVal.add(segment);
            }
        }
        
        return retVal;
    }
    
    public static List<Segmentor> getSegmentors() {

        // Built only once: Preferences.showEmoticons is read on the first call alone, so later
        // preference changes leave the cached list as it was.
        if (segmentors == null) {
            segmentors = new ArrayList<Segmentor> ();

            if (Preferences.showEmoticons()) {
                segmentors.add(new EmoticonSegmentor());
            }        
        }
        
        return segmentors;
    }

}
