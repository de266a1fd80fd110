/*
 * Provides static helpers that check the exact shape of nested byte arrays, throwing a plain
 * Exception on any mismatch, and that produce random decimal digit strings.
 */
package com.zenrivio.encryption;

import java.security.SecureRandom;

public class Util{

	/**
	 * Requires exactly aRowCount non-null rows, each exactly aColCount long. A null array throws
	 * with the message "aArray", and every other mismatch throws with "Invalid size - aArray".
	 */
	static void CheckArray(byte[][] aArray, int aRowCount, int aColCount) throws Exception {
		if (aArray == null) {
			throw new Exception("aArray");
		}

		if (aArray.length != aRowCount) {
			throw new Exception("Invalid size - aArray");
		}

		for (byte tempArray[] : aArray) {

			if (tempArray == null) {
				throw new Exception("Invalid size - aArray");
			}

			if (tempArray.length != aColCount) {
				throw new Exception("Invalid size - aArray");
			}

		}

	}

	/**
	 * Applies the same check one level deeper: aRowCount planes, each of aColCount non-null rows
	 * that are aLenCount long. For example, a 15x4x8 array passes only for (15, 4, 8).
	 */
	static void CheckArray(byte[][][] aArray, int aRowCount, int aColCount, int aLenCount) throws Exception {
		if (aArray == null) {
			throw new Exception("aArray");
		}

		if (aArray.length != aRowCount) {
			throw new Exception("Invalid size - aArray");
		}

		for (byte tempArray[][] : aArray) {

			if (tempArray == null) {
				throw new Exception("Invalid size - aArray");
			}

			if (tempArray.length != aColCount) {
				throw new Exception("Invalid size - aArray");
			}

			for (byte tempArray1[] : tempArray) {

				if (tempArray1 == null) {
					throw new Exception("Invalid size - aArray");
				}

				if (tempArray1.length != aLenCount) {
					throw new Exception("Invalid size - aArray");
				}
			}
		}

	}

	/**
	 * Each character is one digit from 0 to 9 drawn from SecureRandom, so leading zeros are kept
	 * and a non-negative count gives exactly digitCount characters. Zero gives an empty string,
	 * and a negative count makes the StringBuilder constructor throw.
	 */
	public static String generateSecureRandom(int digitCount) {
		SecureRandom generator = new SecureRandom();
		StringBuilder randomString = new StringBuilder(digitCount);
		for (int i = 0; i < digitCount; i++) {
			randomString.append(generator.nextInt(10));
		}
		return randomString.toString();
	}

}
