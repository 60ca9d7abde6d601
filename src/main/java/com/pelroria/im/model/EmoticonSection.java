package com.pelroria.im.model;

/**
 * location of an emoticon in a text message
 */
public class EmoticonSection {
    Emoticon emote;

    int startIndex;

    int endIndex;

    String text;

    /**
     * construct emoticon section
     * @param emoticon emoticon to store
     * @param text text stream to associate
     * @param startIndex start index in text stream
     * @param endIndex end index in text stream
     */
    public EmoticonSection(Emoticon emoticon, String text, int startIndex, int endIndex) {
        emote = emoticon;
        this.text = text;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    /**
     * get start index for section
     * @return start index
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * get end index for section
     * @return end index
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * get emoticon
     * @return emoticon
     */
    public Emoticon getEmoticon() {
        return emote;
    }

    /**
     * get text representation for this emoticon section
     * @return text representation
     */
    public String getAsText() {
        return text.substring(startIndex, endIndex);
    }
}
