/*
 * Treats a null reference and NaN alike as an empty Double.
 */
package com.jalvotec.common.utils;

public class DoubleUtils {
	
	public static boolean isEmpty(Double d) {
		return (d == null) || (d.isNaN());
	}

}
