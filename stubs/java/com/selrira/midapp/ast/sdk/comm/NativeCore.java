package com.selrira.midapp.ast.sdk.comm;

import android.util.Log;

import java.nio.charset.Charset;

/**
 * Stand-in for the SDK's native core (libnb.so), which can't be had here. The C part in
 * stubs/native/nb.c hands every native method of InterfaceNative to the static method of the same
 * name in this class.
 */
public final class NativeCore {

	private static final StringBuilder logLine = new StringBuilder();

	private NativeCore() {
	}

	/** Build type of the library: this is not the vendor's release build. */
	public static int nb_15() {
		return 0;
	}

	/** Writes the SDK's log text, null-terminated, as it comes; one log entry per line. */
	public static void nb_16(byte[] data) {
		int length = 0;
		while (data != null && length < data.length && data[length] != 0) {
			length++;
		}
		synchronized (logLine) {
			logLine.append(data == null ? "null" : new String(data, 0, length, Charset.defaultCharset()));
			int end;
			while ((end = logLine.indexOf("\n")) >= 0) {
				Log.d("nb", logLine.substring(0, end));
				logLine.delete(0, end + 1);
			}
		}
	}
}
