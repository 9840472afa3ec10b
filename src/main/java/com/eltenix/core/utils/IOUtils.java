/*
 * Reads and writes whole objects with Java serialization in the app's private files, one file per
 * name. Both directions log errors instead of throwing them.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Хранилища в файлах приложения
 */
public final class IOUtils {

	private static final String LOG_TAG = IOUtils.class.getSimpleName();

	private IOUtils() {
	}

	/**
	 * The object saved under the name, or null when there is none or it can't be read.
	 */
	public static <T> T loadStorage(Context context, Class<T> type, String name) {
		// A missing file returns null without logging anything.
		if (!context.getFileStreamPath(name).exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			try {
				// A file holding another class makes cast throw, which ends in the same logged
				// null as a read error.
				return type.cast(in.readObject());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			CoreLog.e(LOG_TAG, "Can't load " + name, e);
			return null;
		}
	}

	/**
	 * Synchronized on the class, so concurrent saves run one after another. MODE_PRIVATE replaces
	 * the whole file on each save.
	 */
	public static synchronized void saveStorage(Context context, Serializable storage, String name) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name,
					Context.MODE_PRIVATE));
			try {
				out.writeObject(storage);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			CoreLog.e(LOG_TAG, "Can't save " + name, e);
		}
	}
}
