/*
 * Thin wrapper over android.util.Log for the library's info and error messages.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

/**
 * Лог библиотеки
 */
public final class CoreLog {

	private CoreLog() {
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
