/*
 * Encodes text as single-line Base64 of its UTF-8 bytes, using Android's codec.
 */
package com.zf.utils;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Encoder {

	/**
	 * The Base64 of the text's UTF-8 bytes, without line breaks: "u:p" gives "dTpw".
	 */
	public static String encode(String text) {
		// Looking up UTF-8 by name can't fail, because every Java platform must support that
		// charset.
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
