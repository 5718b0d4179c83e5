package com.evsavo.fmh2013.billing.utils;

/** Base64 decoding of the store's keys and signatures. */
public class Base64 {
	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
