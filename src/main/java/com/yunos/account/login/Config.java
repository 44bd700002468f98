/*
 * Reads Android system properties by calling android.os.SystemProperties.get through reflection,
 * and falls back to the caller's default on any failure. isDebug turns on extra logging only when
 * log.account.debugmode equals yes, ignoring case.
 */
package com.yunos.account.login;

import android.util.Log;

import java.lang.reflect.Method;

public class Config {
	public static boolean isDebug() {
		String isDebug = getSystemProperty("log.account.debugmode", "no");
		return ("yes".equalsIgnoreCase(isDebug));
	}

	public static String getSystemProperty(String key, String defaultValue) {
		String value = defaultValue;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// The method is static, so the receiver passed to invoke is null.
			value = (String) (get.invoke(null, key, defaultValue));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("getSystemProperty", "getSystemProperty fail for key(" + key
					+ ")");
		}

		return value;

	}
}
