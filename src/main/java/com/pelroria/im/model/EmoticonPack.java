/*
 * Indexes emoticon texts by their first character, then scans a string left to right. At each
 * position it tries the texts that start with that character, in the order they were added. The
 * first match is recorded with its span and scanning resumes after it, so matches never overlap. A
 * position with no match advances by one character.
 */
package com.pelroria.im.model;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Emoticon table with helper methods
 */
public class EmoticonPack {
    private Emoticon[] emoticonsArray;
    private Hashtable scanTable = new Hashtable(); // Character:{Vector of String, Hashtable of String => Emoticon}

    /**
     * construct emoticon pack
     * @param emoticonsArray emoticon list
     */
    public EmoticonPack(Emoticon[] emoticonsArray) {
        super();
        this.emoticonsArray = emoticonsArray;

        // An empty text throws at charAt(0). A text shared by two emoticons is listed twice in the
        // Vector, but the Hashtable maps it to the later emoticon.
        for (int j = 0; j < emoticonsArray.length; j++) {
            Emoticon emoticon = emoticonsArray[j];
            for (int k = 0; k < emoticon.texts.length; k++) {
                String emoText = emoticon.texts[k];

                // use the first character as a key
                // into a pair of text index and text-to-emoticon table
                Character emoTextChar = new Character(emoText.charAt(0));
                Object vals[] = (Object[]) scanTable.get(emoTextChar);
                if (vals == null) {
                    vals = new Object[]{new Vector(), new Hashtable()};
                    scanTable.put(emoTextChar, vals);
                }

                Vector indexList = (Vector) vals[0];
                Hashtable table = (Hashtable) vals[1];

                indexList.addElement(emoText);
                table.put(emoText, emoticon);
            }
        }
    }

    /**
     * get emoticon list
     * @return emoticon list
     */
    public Emoticon[] getEmoticonsArray() {
        return emoticonsArray;
    }

    /**
     * scan text stream for emoticons
     * @param messageDosBody text
     * @return Array of found emoticons
     */
    public EmoticonSection[] scanForEmoticons(String messageDosBody) {
        // The result array is copied into one a slot longer for each match. An empty body returns
        // an empty array.
        EmoticonSection[] retval = new EmoticonSection[0];

        int sc = 0;

        while (sc < messageDosBody.length()) {

            char currChar = messageDosBody.charAt(sc);

            boolean found = false;

            // Walks every key and compares it to the current character. At most one key can be
            // equal, and that key's texts are tried.
            Enumeration i = scanTable.keys();
            while (i.hasMoreElements()) {
                Character sce = (Character) i.nextElement();
                if (currChar == sce.charValue()) {
                    Object vals[] = (Object[]) scanTable.get(sce);
                    Vector indexList = (Vector) vals[0];
                    Hashtable table = (Hashtable) vals[1];

                    Enumeration emoIndexIter = indexList.elements();
                    // The first text in insertion order wins. If ":)" was added before ":))", the
                    // input ":))" yields a ":)" match at that position.
                    while (emoIndexIter.hasMoreElements()) {
                        String tmatch = (String) emoIndexIter.nextElement();
                        int tmatchEnd = ( sc + tmatch.length() );

                        // The bounds check keeps substring from running past the end of the body.
                        if (tmatchEnd <= messageDosBody.length()
                                && tmatch.equals(messageDosBody.substring(sc, tmatchEnd))) {
                            found = true;
                            EmoticonSection[] newChunk = new EmoticonSection[retval.length + 1];

                            // off with the old...
                            System.arraycopy(retval, 0, newChunk, 0, retval.length);

                            // on with the new...
                            newChunk[newChunk.length - 1] =
                                new EmoticonSection(
                                        (Emoticon) table.get(tmatch),
                                        messageDosBody,
                                        sc,
                                        sc + tmatch.length());

                            // Jumps past the match. A 2-character text matched at 3 resumes
                            // scanning at 5.
                            sc = tmatchEnd;
                            retval = newChunk;
                            break;
                        }
                    }
                }

                if (found) {
                    break;
                }
            }

            if ( ! found ) {
                // No text matched here, so move on by one character.
                sc = ( sc + 1 );
            }
        }

        return retval;
    }
}
