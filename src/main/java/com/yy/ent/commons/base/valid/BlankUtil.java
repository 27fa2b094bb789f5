/*
 * Null-or-empty checks for strings, string arrays and byte arrays. Whitespace counts as content,
 * so " " is not blank.
 */
package com.yy.ent.commons.base.valid;

/**
 * 空值判断
 */
public class BlankUtil {

	public static boolean isBlank(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isBlank(String[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isBlank(byte[] bytes) {
		return bytes == null || bytes.length == 0;
	}
}
