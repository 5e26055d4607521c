package unnamed;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Typed reads and writes of the TLV parameters of a packet. A message's parameters are read in the
 * order they were written, one after another from the same iterator: each read takes the next
 * parameter, which must carry the tag asked for and a value of the type asked for. When no
 * parameter is left the read gives null.
 * <p>
 * On the wire a parameter is a two-byte tag, a length (one byte below 128, else 0x81 or 0x82 and
 * one or two length bytes) and the value: integers as big-endian two's complement in as few bytes
 * as they need, strings and PINs in UTF-8, booleans as one byte 1 or 0, byte arrays as they are. A
 * null value is written with length 0.
 */
public final class TlvCodec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private TlvCodec() {
    }

    public static Integer getInteger(TlvTag tag, Iterator<TlvParser.Tlv> parameters) throws ProtocolCodec.CodecException {
        return next(tag, parameters, Integer.class);
    }

    public static String getString(TlvTag tag, Iterator<TlvParser.Tlv> parameters) throws ProtocolCodec.CodecException {
        return next(tag, parameters, String.class);
    }

    public static byte[] getByteArray(TlvTag tag, Iterator<TlvParser.Tlv> parameters) throws ProtocolCodec.CodecException {
        return next(tag, parameters, byte[].class);
    }

    public static Boolean getBoolean(TlvTag tag, Iterator<TlvParser.Tlv> parameters) throws ProtocolCodec.CodecException {
        return next(tag, parameters, Boolean.class);
    }

    /**
     * The parameter is consumed even when its tag or type doesn't match.
     */
    private static <T> T next(TlvTag tag, Iterator<TlvParser.Tlv> parameters, Class<T> type) throws ProtocolCodec.CodecException {
        if (!parameters.hasNext()) {
            return null;
        }
        TlvParser.Tlv tlv = parameters.next();
        if (tlv.tag != tag) {
            throw new ProtocolCodec.CodecException("Expected tag " + tag + " but found " + tlv.tag, CodecErrorCode.INVALID_PARAMETER);
        }
        // A null value passes for any type, so an empty parameter reads as null, just like no
        // parameter left.
        if (tlv.value != null && !type.isInstance(tlv.value)) {
            throw new ProtocolCodec.CodecException("Value of " + tag + " is no " + type.getSimpleName(), CodecErrorCode.INVALID_PARAMETER);
        }
        return type.cast(tlv.value);
    }

    /**
     * Reads a big-endian two's complement integer; an empty value gives null.
     */
    public static Integer decodeInt(byte[] value) {
        // BigInteger rejects an empty array, so this case is handled first.
        if (value.length == 0) {
            return null;
        }
        // Keeps the low 32 bits. {FF} gives -1 and {00 FF} gives 255.
        return new BigInteger(value).intValue();
    }

    public static String decodeString(byte[] value, boolean utf8) {
        return new String(value, utf8 ? UTF8 : ASCII);
    }

    public static void writeTlv(int tag, Object value, ByteArrayOutputStream out) throws ProtocolCodec.EncodingException {
        byte[] bytes;
        if (value == null) {
            bytes = new byte[0];
        } else if (value instanceof byte[]) {
            bytes = (byte[]) value;
        } else if (value instanceof String) {
            bytes = ((String) value).getBytes(UTF8);
        } else if (value instanceof char[]) {
            // Encodes the chars without making a String, which could not be wiped.
            ByteBuffer encoded = UTF8.encode(CharBuffer.wrap((char[]) value));
            bytes = new byte[encoded.limit()];
            encoded.get(bytes);
            // the encoder's buffer held the secret too
            Arrays.fill(encoded.array(), (byte) 0);
        } else if (value instanceof Integer) {
            // As few bytes as the value needs: 0 gives 00, 128 gives 00 80, -1 gives FF.
            bytes = BigInteger.valueOf((Integer) value).toByteArray();
        } else if (value instanceof Boolean) {
            bytes = new byte[]{(byte) (((Boolean) value) ? 1 : 0)};
        } else {
            // Reported before the throw, so the report happens even when the caller catches it.
            CodecErrorCode.INVALID_PARAMETER.report();
            throw new ProtocolCodec.EncodingException("Unsupported value type for tag " + Integer.toHexString(tag) + ": " + value.getClass().getName());
        }
        // The longest length form has two bytes.
        if (bytes.length > 0xFFFF) {
            CodecErrorCode.TLV_INVALID_LENGTH.report();
            throw new ProtocolCodec.EncodingException("Value of tag " + Integer.toHexString(tag) + " is longer than 65535");
        }
        out.write(tag >> 8 & 0xFF);
        out.write(tag & 0xFF);
        // For example, 5 gives 05, 200 gives 81 C8 and 300 gives 82 01 2C.
        if (bytes.length < 0x80) {
            out.write(bytes.length);
        } else if (bytes.length <= 0xFF) {
            out.write(0x81);
            out.write(bytes.length);
        } else {
            out.write(0x82);
            out.write(bytes.length >> 8 & 0xFF);
            out.write(bytes.length & 0xFF);
        }
        out.write(bytes, 0, bytes.length);
        // Only this copy is made here; a byte[] value is the caller's own array and is left as it
        // is.
        if (value instanceof char[]) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
