/*
 * Hashes a salted string to a fixed-length hex id.
 */
package cn.zensaro.biz.dao;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class IdUtils {

	private IdUtils() {
	}

	/**
	 * salt + value 的MD5（小写十六进制）
	 */
	public static String encode(String value, String salt) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// Salt comes first, then value, both encoded as UTF-8.
		byte[] bytes = digest.digest((salt + value).getBytes(StandardCharsets.UTF_8));
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns negative bytes into 0 to 255, so -1 prints as "ff". Sixteen
			// bytes give 32 characters.
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
