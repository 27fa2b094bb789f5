/*
 * Tests a file name against a picture extension, ignoring case. Null gives false; "a.JPG" matches,
 * but "a.jpg.txt" does not.
 */
package com.yy.ent.commons.base.valid;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegUtil {

	private static final Pattern PICTURE_FILE = Pattern.compile(".*\\.(jpg|jpeg|png|gif|bmp)$",
			Pattern.CASE_INSENSITIVE);

	/** 文件名是否以图片扩展名结尾 */
	public static boolean isPictureFile(String fileName) {
		return fileName != null && PICTURE_FILE.matcher(fileName).matches();
	}
}
