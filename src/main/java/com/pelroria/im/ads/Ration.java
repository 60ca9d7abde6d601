/*
 * Describes one ad network entry: an identifier, type, weight, key and priority, plus a name that
 * can be split out of the key. Instances sort by ascending priority.
 */
package com.pelroria.im.ads;

import com.pelroria.im.util.TextUtils;

public class Ration implements Comparable<Ration> {
	private String nid = "";
	private int type = 0;
	private String nname = "";
	private double weight = 0;
	private String key = "";
	private int priority = 0;


	/**
	 * A key of the form name|;|rest is split at the first "|;|". The lowercased front becomes the
	 * name and the rest becomes the key; for example, "Net|;|abc" gives name "net" and key "abc".
	 * A key without the separator is left unchanged.
	 */
	public void initialize() {
		if (TextUtils.isNotEmpty(key) && key.contains("|;|")) {
			nname = key.substring(0, key.indexOf("|;|")).toLowerCase();
			key = key.substring(key.indexOf("|;|") + 3);
		}
	}

	public String getName() {
		return nname;
	}

	public String getKey() {
		return key;
	}

	public String getId() {
		return nid;
	}

	public int getType() {
		return type;
	}

	public double getWeight() {
		return weight;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Lower priority sorts first. Equal priorities compare as 0, whatever their weight.
	 */
	public int compareTo(Ration another) {
		return priority < another.priority ? -1 : (priority == another.priority ? 0 : 1);
	}

	public String toString() {
		return "Ration{" +
				"nid='" + nid + '\'' +
				", type=" + type +
				", nname='" + nname + '\'' +
				", weight=" + weight +
				", key='" + key + '\'' +
				", priority=" + priority +
				'}';
	}
}
