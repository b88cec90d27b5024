/*
 * Fixes android.util.Pair to two strings, passing both to Pair's constructor.
 */
package com.priletra.android.tools;

import android.util.Pair;

public class StrPair extends Pair<String, String> {

	public StrPair(String first, String second) {
		super(first, second);
	}

}
