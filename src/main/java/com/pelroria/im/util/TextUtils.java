/*
 * Static string helpers: null-aware emptiness and equality checks, a single-character splitter,
 * and guarded puts into a HashMap. The emptiness checks treat null as empty, and the "Trimmed"
 * forms also treat whitespace-only text as empty.
 */
package com.pelroria.im.util;

import java.util.HashMap;
import java.util.Vector;

public class TextUtils
{
	public static boolean isNotEmpty(String s)
	{
		return !TextUtils.isEmpty(s);
	}
	
	public static boolean equalsNullable(Object a, Object b)
	{
		return (a != null ? a.equals(b) : b == null);
	}
	
	public static boolean equalsNullableEmpty(String a, String b)
	{
		// Null, "" and "  " all count as equal to each other here, while "a" and "a " are still
		// different.
		return ((TextUtils.isEmptyTrimmed(a) && TextUtils.isEmptyTrimmed(b)) || equalsNullable(a,b));
	}
	
	public static boolean isNotEmptyTrimmed(String s)
	{
		return !TextUtils.isEmptyTrimmed(s);
	}
		
	public static boolean isEmpty(String s)
	{
		return (null == s || s.length() == 0);
	}
	
	public static boolean isEmptyTrimmed(String s)
	{
		return (null == s || s.trim().length() == 0);
	}
	
	/**
	 * splits into string chunks with the specified delim character
	 * @param in string to split
	 * @param delim delimiter character to split string
	 * @return array of string chunks  
	 */
    public static String[] split(String in, char delim)
    {
        // A null input throws NullPointerException. Empty chunks are kept: "a,,b" with ',' gives
        // ["a","","b"], and "a," gives ["a",""].
        char[] fdata = in.toCharArray();
        int fstart = 0;
        Vector strs = null;

        for (int i = 0; i < fdata.length; i++) {
            if (fdata[i] == delim) {
                if (strs == null) {
                    strs = new Vector();
                }
                strs.addElement(new String(fdata, fstart, i - fstart));
                fstart = i + 1;
            }
        }

        String[] retVal;
        if (strs == null) {
            // With no delimiter the input itself is the single element, so "" gives [""].
            retVal = new String[1];
            retVal[0] = in;
        } else {
            // Adds the text after the last delimiter, which is empty when the input ends with one.
            strs.addElement(new String(fdata, fstart, fdata.length - fstart));

            retVal = new String[strs.size()];
            strs.copyInto(retVal);
        }

        return retVal;
    }

	
	public static void putStringInHashMap(String key, String value, HashMap<String, Object> nameValuePairs)
	{
	    // Skips null, empty and whitespace-only values, so the map keeps any earlier value for
	    // that key.
	    if (TextUtils.isNotEmptyTrimmed(value))
	    {
	        nameValuePairs.put(key, value);
	    }
	}

	public static void putObjectInHashMap(String key, Object value, HashMap<String, Object> nameValuePairs)
	{
	    if (value != null)
	    {
	        nameValuePairs.put(key, value);
	    }
	}
	
	public static String plural(String word,int num){
		// Appends "s" for every count but 1: plural("file",1) gives "1 file", and 0 gives "0
		// files".
		return num+" "+word+(num==1?"":"s");
	}

}
