/*
 * Turns a password into the fixed-length hex string that is sent in its place. Null comes back if
 * the MAC cannot be set up.
 */
package com.lordavo.guide;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwords are sent as the lower-case hex HMAC-SHA256 of the plain text under Configure.KEY, so
 * the same password always gives the same value.
 */
public class Crypto {

	public static String encrypt(String plain) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Configure.KEY.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			// A 32-byte MAC gives 64 characters. %02x formats a byte as unsigned, so -1 becomes
			// "ff" and 10 becomes "0a".
			for (byte b : mac.doFinal(plain.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
