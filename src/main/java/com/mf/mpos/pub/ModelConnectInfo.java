/*
 * Parses audio connect strings. connectparse splits on ';' and on each entry's first '=', and
 * AddressToValue keeps only whole-number values, so "a=300;b=x;c=80" gives [300, 80].
 */
package com.mf.mpos.pub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings an audio connect string carries, written key=value and separated by ';', for example
 * "sendleading=300;nMaxVolume=80;audiosave=1". An entry without '=' is skipped.
 */
public class ModelConnectInfo {

	/** The settings in the order written; a key given twice keeps its last value. */
	public static Map<String, String> connectparse(String info) {
		Map<String, String> dict = new LinkedHashMap<String, String>();
		for (String item : info.split(";")) {
			int eq = item.indexOf('=');
			// eq > 0 also drops entries that start with '=' and so have an empty key. A value may
			// contain further '=' characters, since only the first one splits.
			if (eq > 0) {
				dict.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
			}
		}
		return dict;
	}

	/** The numeric values of the connect string's settings, in order; other values are skipped. */
	public static int[] AddressToValue(String info) {
		List<Integer> values = new ArrayList<Integer>();
		for (String v : connectparse(info).values()) {
			// An optional minus sign and digits only: "80" and "-5" pass, while "1.5" and "+3" are
			// skipped.
			if (v.matches("-?\\d+")) {
				values.add(Integer.parseInt(v));
			}
		}
		int[] ret = new int[values.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}
}
