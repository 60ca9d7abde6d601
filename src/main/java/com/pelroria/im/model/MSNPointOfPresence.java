/*
 * Holds one point of presence as an id, a name and an app flag, and builds a list of them from a
 * comma-separated string.
 */
package com.pelroria.im.model;

import com.pelroria.im.util.TextUtils;

import java.util.ArrayList;

public class MSNPointOfPresence {
	
	private static final String LOG_TAG = "MSNPointOfPresence";
	
	private String id;
	private String name;
	private boolean isApp;
	
	public MSNPointOfPresence(String id, String name, boolean isApp) {
		this.id = id;
		this.name = name;
		this.isApp = isApp;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Boolean isApp() {
		return isApp;
	}

	/**
	 * Each comma-separated entry must split on '|' into exactly three parts. Other entries are
	 * skipped without error, and since split drops trailing empty parts, "a|b|" is skipped too.
	 * Only the exact text "true" sets the flag. For example, "a|Phone|false,b|Web|true,x" yields
	 * two entries. Empty input yields an empty list.
	 */
	public static ArrayList<MSNPointOfPresence> parse(String str) {
		ArrayList<MSNPointOfPresence> pops = new ArrayList<MSNPointOfPresence>();
		if (!TextUtils.isEmpty(str)) {
			String[] popStrs = str.split(",");
			for(String s : popStrs) {
				String[] parts = s.split("\\|");
				if (parts.length == 3) {
					String id = parts[0];
					String name = parts[1];
					boolean isApp = "true".equals(parts[2]);
					pops.add(new MSNPointOfPresence(id, name, isApp));
				}
			}
		}
		return pops;
	}
}
