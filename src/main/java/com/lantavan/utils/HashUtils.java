/*
 * Returns the MD5 digest of a string as lowercase hex, or an empty string if MD5 is unavailable.
 */
package com.lantavan.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	public final String TAG = HashUtils.class.getSimpleName();

	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			// Encodes the string with the platform default charset, so the digest can differ
			// between charsets for non-ASCII text.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			
			for (int i = 0; i < messageDigest.length; i++) {
		        // Masking with 0xFF makes each byte non-negative. Byte 0x0A gives "a", which the
		        // loop pads to "0a", so the result is always 32 characters.
		        String h = Integer.toHexString(0xFF & messageDigest[i]);
		        while (h.length() < 2)
		            h = "0" + h;
		        hexString.append(h);
		    }
		    return hexString.toString();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
