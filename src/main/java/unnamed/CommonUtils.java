/*
 * Static helpers shared by the other classes: hex formatting of byte arrays, simple class names
 * used as log tags, null-terminated byte encoding, a dump of the current call stack to the shared
 * logger, and a CPU ABI check that picks the platform value. It also holds the protocol version
 * constant that the rest of the code reads.
 */
package unnamed;

import android.os.Build;

import java.nio.charset.Charset;

import unnamed.ProtocolCodec.ProtocolVersion;

public final class CommonUtils {
	
	private static final char[] hextable = "0123456789ABCDEF".toCharArray();
	
	public static final ProtocolVersion protocolVersion = ProtocolVersion.Version_2;

	public static void noOp() {
		// No Op
	}

	public static void logStackTrace() {
		StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
		// Starting at index 1 skips the frame of logStackTrace itself, so the first line logged is
		// its caller.
		for (int i = 1; i < stackTraceElements.length; ++i) {
            Logger.LOG.appendCode(680)
					.appendText(stackTraceElements[i].toString())
					.newLine();
        }

	}

	public static String toHexWithLength(byte[] value, int maxLength) {
		if (value == null) {
			return "";
		}
		final char[] table = hextable;
	    // maxLength only caps the output. For example, bytes {0x1F, 0xA0} with maxLength 1 give
	    // "1F", and a maxLength above the array length uses the whole array.
	    int length = Math.min(value.length, maxLength);
		StringBuffer result = new StringBuffer(length * 2);
		for (int i = 0; i < length; ++i) {
			byte b = value[i];
			// The mask is needed because bytes are signed. 0xA0 >> 4 is -6 as an int, and & 0x0f
			// turns it into 10, which gives 'A'.
			result.append(table[(b >> 4) & 0x0f]).append(table[b & 0x0f]);
		}
		return result.toString();
	}

	public static String toHex(byte[] value) {
		if (value == null) {
			return "";
		}
		return toHexWithLength(value, value.length);
	}

	public static String classSimpleName(Class<?> clazz) {
		return String.format("%s", "" + clazz.getSimpleName());
	}
	public static String objectSimpleName(Object obj) {
		return String.format("%s", "" + obj.getClass().getSimpleName());
	}

	public static final byte[] toNullTerminatedBytes(String s) {
		if (s == null) {
			return null;
		}
		// The result depends on the device's default charset. A new byte array starts zeroed, so
		// the extra last byte is the terminator.
		byte[] outbytes = s.getBytes(Charset.defaultCharset());
        byte[] result = new byte[outbytes.length + 1];
        System.arraycopy(outbytes, 0, result, 0, outbytes.length);
        result[result.length - 1] = 0;
        return result;
	}

    public static boolean isX86() {
        // Only the exact string "x86" counts. Every other ABI string maps to ANDROID_ARM.
        return Build.CPU_ABI.equals("x86");
    }

    public static Platform currentPlatform() {
        return isX86() ? Platform.ANDROID_X86 : Platform.ANDROID_ARM;
    }

}
