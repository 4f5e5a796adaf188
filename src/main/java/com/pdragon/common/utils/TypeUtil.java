package com.pdragon.common.utils;

public class TypeUtil {

	/**
	 * The value as an int, or defValue when it is null or not a number.
	 */
	public static int toInt(Object value, int defValue) {
		try {
			// null becomes the text "null" and so defValue; " 42 " gives 42.
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}
}
