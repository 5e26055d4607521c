/*
 * Bridges to native code through the nb_ methods and runs the native set-up on a background
 * NativeThread kept in a static field. The thread calls nb_2 with the app's files directory path,
 * the context and a launch intent, then unmasks the stored SDK config and passes it to nb_1. The
 * first failure is stored as a CommException, readable through getError, and ends the run. The
 * other native methods are only declared here.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.CommonUtils;
import unnamed.ConfigStorage;
import unnamed.ErrorCode;
import unnamed.ErrorSource;
import unnamed.Logger;

public class InterfaceNative {
	public final class NativeThread extends Thread {
		/**
		 * Stays null when both native calls return 0. It is only meaningful once the thread has
		 * ended, for example after join.
		 */
		private CommException error = null;
		private InterfaceNative owner;

		public NativeThread() {
			owner = InterfaceNative.this;
		}

		public final CommException getError() {
			return error;
		}

		// initializes the native core first, then passes the SDK config to it
		@Override
		public final void run() {
			try {
				// The path is encoded with the charset named by Xml.Encoding.ISO_8859_1; if that
				// name is unknown, the UnsupportedEncodingException handler records an error and
				// nb_2 is never called.
				byte[] pathBytes = AppContext.INSTANCE.getContext().getFilesDir()
						.getAbsolutePath().getBytes(Xml.Encoding.ISO_8859_1.toString());
				// null-terminated copy of the files directory path
				byte[] assembledStream = new byte[pathBytes.length + 1];
				System.arraycopy(pathBytes, 0, assembledStream, 0, pathBytes.length);
				assembledStream[-1 + assembledStream.length] = (byte) 0;
				Context context = AppContext.INSTANCE.getContext();
				// getLaunchIntentForPackage returns null when the package has no launcher
				// activity; addFlags would then throw NullPointerException, which neither handler
				// below catches.
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
						context.getPackageName());
				launchIntent.addFlags(67108864);
				launchIntent.addFlags(268435456);
				final int ret = owner.nb_2(assembledStream, context, launchIntent);
				// Any nonzero nb_2 result is logged and becomes the subCode under NATIVE_NB2,
				// ending the run before the config is read.
				if (ret != 0) {
					Logger.LOG.beginThreadBlock(logTag).appendText(ErrorSource.NATIVE_NB2.toString()).appendCode(455).appendInt(ret)
							.newLine();
					throw new CommException(ErrorSource.NATIVE_NB2, ret);
				}
			} catch (final UnsupportedEncodingException e) {
				Logger.LOG.beginThreadBlock(logTag).appendText(ErrorCode.ERROR_UNSUPPORTED_STRING_ENCODING.toString()).appendThrowable(e).newLine();
				error = new CommException(ErrorSource.NATIVE_NB2, ErrorCode.ERROR_UNSUPPORTED_STRING_ENCODING.getCode());
				return;
			} catch (final CommException commException) {
				error = commException;
				return;
			}

			// load SDK settings
			try {
				// Failing to read the config is recorded under NATIVE_NB1 with
				// READ_SDK_CONFIG_FAILED.
				final byte[] config = ConfigStorage.INSTANCE.readSdkConfig();
				// unmask the config bytes with a shift-register keystream, last byte first
				int i = 1;
				int j = config.length - 1;
				// Unmasks in place in the array readSdkConfig returned. The do-while runs at least
				// once, so an empty array indexes -1 and throws ArrayIndexOutOfBoundsException,
				// which is not caught here.
				do {
					i = -(i & 0x1) & 0xD0000001 ^ (i >>> 1);
					config[j] = (byte) (i >> 24 ^ config[j]);
				} while (--j >= 0);
				// nb_1 receives the unmasked bytes; a nonzero result is logged and becomes the
				// subCode under NATIVE_NB1.
				final int ret = owner.nb_1(config);
				if (ret != 0) {
					Logger.LOG.beginThreadBlock(logTag).appendText(ErrorSource.NATIVE_NB1.toString()).appendCode(454).appendInt(ret)
							.newLine();
					throw new CommException(ErrorSource.NATIVE_NB1, ret);
				}
			} catch (final IOException e) {
				Logger.LOG.beginThreadBlock(logTag).appendText(ErrorCode.READ_SDK_CONFIG_FAILED.toString()).appendThrowable(e).newLine();
				error = new CommException(ErrorSource.NATIVE_NB1, ErrorCode.READ_SDK_CONFIG_FAILED.getCode());
				return;
			} catch (final CommException commException) {
				error = commException;
				return;
			}
		}
	}

	private final static String logTag = CommonUtils.classSimpleName(InterfaceNative.class);
	/**
	 * Holds the most recently started worker; each startWorker replaces it, so only the newest
	 * thread's error can be reached through it.
	 */
	public static NativeThread thread;

	public final void startWorker() {
		// A new thread per call; an earlier thread keeps running and is no longer referenced here.
		thread = new NativeThread();
		thread.start();
	}

	public native int nb_1(byte[] config);

	public native int nb_2(byte[] filesDir, Context context, Intent launchIntent);

	public native int nb_3(long pointer, byte[] data, boolean firstFlag, boolean secondFlag, int value);

	public native int nb_3a(long pointer, byte[] header, byte[] data, int value, boolean flag, String[] settings);

	public native byte[] nb_4(long pointer);

	public native byte[] nb_5();

	public native void nb_6a(long pointer);

	public native void nb_6b(long pointer);

	public native int nb_7();

	public native byte[] nb_8();

	public native int nb_9(byte[] globalSettings, byte[] bidToBind, byte[] source);

	public native int nb_11(long pointer, int sequenceNumber, byte[] header);

	public native String[] nb_12(long pointer);

	public native void nb_13(boolean flag);

	public native void nb_14();

	public native int nb_15();

	public synchronized native void nb_16(byte[] data);
}
