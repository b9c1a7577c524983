/*
 * Builds random strings over a caller-given alphabet from one shared SecureRandom.
 */
package com.calrenix.myfami.util;

import java.security.SecureRandom;

public class RandomStringUtils {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * count characters drawn from chars.
	 */
	public static String random(int count, char[] chars) {
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			// Each character is an index drawn uniformly over chars; a count of 0 gives "", and an
			// empty chars array with a positive count makes nextInt throw.
			sb.append(chars[random.nextInt(chars.length)]);
		}
		return sb.toString();
	}
}
