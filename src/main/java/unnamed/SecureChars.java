/*
 * Holds a private copy of a character secret and zeroes it on wipe or finalization. Both
 * constructors copy their input, and the char[] constructor also zero-fills the caller's array.
 * Reads and encoding are synchronized on the instance. After wipe, the internal array is null, and
 * getChars or encode2 log a code with the current call stack.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SecureChars {

	private static final String logTag = CommonUtils.classSimpleName(SecureChars.class);
	private char[] chars;

	public SecureChars(SecureChars from) {
        if (from != null && from.getChars() != null) {
            // The source is left unchanged. A null or already wiped source gives an empty holder,
            // and checking it through getChars logs that it was wiped.
            this.chars = Arrays.copyOf(from.chars, from.chars.length);
        }
    }
	
	
    public SecureChars(char[] chars) {
        if (chars != null) {
            this.chars = Arrays.copyOf(chars, chars.length);
            // The caller's array is zeroed after copying, so the caller no longer holds the
            // secret.
            Arrays.fill(chars, (char) 0);
        }
    }
	
	public static void wipe(SecureChars chars) {
		if (chars != null) {
			chars.clearChars();
		}
	}

	public static char[] charsOf(SecureChars secureChars) {
		return secureChars == null ? null : secureChars.getChars();
	}
	
	private synchronized void clearChars() {
		if (chars != null) {	
			Arrays.fill(chars, (char) 0);
			// Setting the array to null marks the holder as wiped. Later reads log code 677 or
			// 678.
			chars = null;
		}
	}
	
	public final synchronized byte[] encode2(String encoding) {
		if (chars == null) {
			Logger.LOG.beginThreadBlock(logTag).appendCode(678).newLine();
			CommonUtils.logStackTrace();
		}
		// An unknown charset name throws. After a wipe, CharBuffer.wrap receives null and throws
		// NullPointerException once the log is written.
		Charset charset = Charset.forName(encoding);
		ByteBuffer outBuff = charset.encode(CharBuffer.wrap(chars));
		// Only limit bytes hold encoded data; the buffer's backing array may be longer, so only
		// those bytes are copied.
		byte[] result = new byte[outBuff.limit()];
		outBuff.get(result);
		return result;
	}
	
	/**
	 * Returns the internal array, not a copy, so a caller's changes or zeroing affect this holder.
	 */
	public final synchronized char[] getChars() {
		if (chars == null) {
            Logger.LOG.beginThreadBlock(logTag).appendCode(677).newLine();
            CommonUtils.logStackTrace();
        }
		return chars;
	}

	public final synchronized byte[] getUtf8Bytes() {
		return encode2("UTF-8");
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof SecureChars)) {
			return false;
		}
		SecureChars chars2 = (SecureChars) obj;
		// Two wiped or empty holders compare equal, since Arrays.equals treats two nulls as equal.
		return Arrays.equals(chars, chars2.chars);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// At garbage collection the characters are zeroed, but the reference is left in place.
		if (chars != null) {	
			Arrays.fill(chars, (char) 0);
		}
		super.finalize();
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(chars);
	}

}
