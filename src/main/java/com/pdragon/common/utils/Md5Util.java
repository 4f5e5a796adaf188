/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KiB blocks, then renders the
 * 16-byte digest as hex.
 */
package com.pdragon.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * 文件的MD5，小写十六进制
	 */
	public static String getFileMd5(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(path)) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of file, and it never returns 0 here because the buffer is
			// not empty.
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two hex digits and a negative byte prints unsigned, so -1 becomes
			// "ff" and the result is always 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
