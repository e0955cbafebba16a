/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 hex characters.
 */
package com.jaltavia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 of the string's UTF-8 bytes, as 32 lowercase hex digits.
	 */
	public static String md5s( String s)
	{
		try {
			byte[] digest = MessageDigest.getInstance( "MD5").digest( s.getBytes( "UTF-8"));
			char[] out = new char[digest.length * 2];
			for ( int i = 0; i < digest.length; i++)
			{
				// Each byte gives two digits, high nibble first, and the mask drops sign
				// extension: byte 0xA5 (-91) shifts to -6, masks to 10 and gives 'a', then 5 gives
				// '5'.
				out[i * 2] = HEX[( digest[i] >> 4) & 0xF];
				out[i * 2 + 1] = HEX[digest[i] & 0xF];
			}
			return new String( out);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException( e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException( e);
		}
	}
}
