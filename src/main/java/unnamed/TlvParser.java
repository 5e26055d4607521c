/*
 * Decodes a byte block into a list of tag/value entries, converting each value by the type its tag
 * declares. parse resets a shared static byte position and feeds a stream to parseTlvs, which
 * reads the tag, the length and then the value, the value through ProtocolCodec's timed reads. The
 * nested Tlv class also parses and builds 16-bit key/value capability lists and picks the highest
 * supported candidate from them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TlvParser {
    /**
     * Count of bytes consumed in the current parse, used only in error messages; it is static, so
     * every call shares it, and parse resets it.
     */
    private static int position;

    static {
        TlvParser.position = 0;
    }

    private static int readByte(final InputStream inputStream)
            throws ProtocolCodec.CodecException {
        int read;
        try {
            read = inputStream.read();
        } catch (IOException ex) {
            throw new ProtocolCodec.CodecException("IOException, when reading a byte. Position=" + TlvParser.position, CodecErrorCode.IO_TLV, ex);
        }
        if (read == -1) {
            throw new ProtocolCodec.CodecException("Unexpected EndOfFile, when reading a byte. Position=" + TlvParser.position, CodecErrorCode.EOF_TLV);
        }
        ++TlvParser.position;
        return read & 0xFF;
    }

    /**
     * Only the first length bytes of data are parsed; the caller passes the header's data length.
     */
    public static List<Tlv> parse(final byte[] data,
                                  final int length) throws ProtocolCodec.CodecException {
        TlvParser.position = 0;
        final ArrayList<Tlv> list = new ArrayList<Tlv>();
        parseTlvs(new ByteArrayInputStream(data, 0, length), list);
        return list;
    }

    private static void parseTlvs(final InputStream inputStream, final List<Tlv> list)
            throws ProtocolCodec.CodecException {
        int available;
        while (true) {
            try {
                available = inputStream.available();
            } catch (IOException ex) {
                throw new ProtocolCodec.CodecException("IOException, when reading first byte of TLV block.", CodecErrorCode.IO_TLV_FIRSTBLOCK, ex);
            }
            // Parsing stops when the stream reports nothing left, so an empty block yields an
            // empty list.
            if (available <= 0) {
                break;
            }
            final int firstByte = readByte(inputStream);
            // A leading 0x00 or 0xFF byte is skipped as padding, so no tag can start with either
            // value.
            if (firstByte == 255 || firstByte == 0) {
                continue;
            }
            final byte[] tagBytes = {(byte) firstByte, (byte) readByte(inputStream)};
            int length = readByte(inputStream);
            // Long-form length: 0x80 | n followed by n big-endian bytes. Example: 0x82 0x01 0x2C
            // gives 300. A bare 0x80 is rejected.
            if (length >= 128) {
                int lengthBytes = length & 0x7F;
                if (lengthBytes == 0) {
                    throw new ProtocolCodec.CodecException("Invalid length byte detected (long format): 0.", CodecErrorCode.TLV_INVALID_LENGTH);
                }
                length = 0;
                while (lengthBytes > 0) {
                    --lengthBytes;
                    length = (length << 8 | readByte(inputStream));
                }
            }
            if (length > 65535) {
                throw new ProtocolCodec.CodecException("Message size is more than 65535", CodecErrorCode.TLV_INVALID_LENGTH);
            }
            byte[] valueBytes = new byte[0];
            Object value = valueBytes;
            if (length > 0) {
                valueBytes = readValue(inputStream, length);
                value = valueBytes;
            }
            // The two tag bytes form an unsigned big-endian number, for example 0x9F 0x01 gives
            // 40705. An unknown tag is dropped only after its value was read, so the stream stays
            // aligned for the next entry.
            final TlvTag tag = TlvTag.fromNumber(new BigInteger(1, tagBytes).intValue());
            if (tag == null) {
                continue;
            }
            switch (tag.getValueType()) {
                case BOOLEAN: {
                    // A boolean must be exactly one byte; any non-zero value is true.
                    if (valueBytes.length != 1) {
                        throw new ProtocolCodec.CodecException("Encoding of a boolean value is too long/short: " + valueBytes.length, CodecErrorCode.TLV_BOOLEAN_LENGTH);
                    }
                    value = (valueBytes[0] != 0);
                    break;
                }
                case INTEGER: {
                    value = TlvCodec.decodeInt(valueBytes);
                    break;
                }
                case UTF8STRING: {
                    value = TlvCodec.decodeString(valueBytes, true);
                    break;
                }
                case IA5STRING: {
                    value = TlvCodec.decodeString(valueBytes, false);
                    break;
                }
                // Other value types keep the raw byte array, which is empty for a zero length.
                default: {
                    break;
                }
            }
            list.add(new Tlv(tag, value));
        }
    }

    private static byte[] readValue(final InputStream inputStream,
                                    final int length) throws ProtocolCodec.CodecException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte[] fully = null;
        try {
            // Goes through ProtocolCodec's timed read, so missing value bytes end in a TIMEOUT
            // error after the shared timeout.
            fully = ProtocolCodec.readFully(length, dataInputStream, ProtocolCodec.timeout, ProtocolCodec.retryInterval);
        } catch (IOException ex) {
            throw new ProtocolCodec.CodecException("IOException, when reading value. Position=" + TlvParser.position, CodecErrorCode.IO_TLV_VALUE, ex);
        }
        TlvParser.position += length;
        return fully;
    }

    public static final class Tlv {
        public TlvTag tag;
        public Object value;

        public Tlv(final TlvTag tag, final Object value) {
            this.tag = tag;
            this.value = value;
        }

        /**
         * Returns -1 when the key has no capability list, -2 when none of the candidates is in it,
         * and otherwise the largest supported candidate. Example: supported [1, 3] with candidates
         * [2, 3, 1] gives 3.
         */
        public static int findHighestSupported(final int key, final List<Integer> candidates,
                                               final Map<Integer, List<Integer>> capabilities) {
            final List<Integer> supported = capabilities.get(key);
            int highest;
            if (supported == null) {
                highest = -1;
            } else {
                highest = -2;
                for (final Integer candidate : candidates) {
                    int intValue = highest;
                    if (supported.contains(candidate)) {
                        intValue = highest;
                        if (highest < candidate) {
                            intValue = candidate;
                        }
                    }
                    highest = intValue;
                }
            }
            return highest;
        }

        /**
         * Reads 4-byte records of a 16-bit key and a 16-bit value, both big-endian, grouping
         * values per key and dropping repeats. Example: 00 01 00 02 00 01 00 03 gives {1: [2, 3]}.
         * Empty input gives an empty map; a length that is not a multiple of 4 is an error.
         */
        public static Map<Integer, List<Integer>> parseCapabilities(
                final byte[] array) throws ProtocolCodec.CodecException {
            if (array == null) {
                throw new IllegalArgumentException("Parameter 'rawBytesCapabilities' must not be null");
            }
            final int length = array.length;
            Map<Integer, List<Integer>> capabilities;
            if (length == 0) {
                capabilities = new HashMap<Integer, List<Integer>>();
            } else {
                if (length % 4 != 0) {
                    throw new ProtocolCodec.CodecException("Invalid length of capabilities: " + length, CodecErrorCode.LENGTH_CAPABILITIES);
                }
                final HashMap<Integer, List<Integer>> hashMap = new HashMap<Integer, List<Integer>>();
                for (int offset = 0; offset + 4 <= length; offset += 4) {
                    final int key = (0xFF & array[offset]) << 8 | (0xFF & array[offset + 1]);
                    final int value = (0xFF & array[offset + 2]) << 8 | (0xFF & array[offset + 3]);
                    final List<Integer> list = hashMap.get(key);
                    if (list != null) {
                        if (!list.contains(value)) {
                            list.add(value);
                        }
                    } else {
                        final ArrayList<Integer> newList = new ArrayList<Integer>();
                        newList.add(value);
                        hashMap.put(key, newList);
                    }
                }
                capabilities = hashMap;
            }
            return capabilities;
        }

        /**
         * Writes the low 16 bits of each argument big-endian, producing one record in the layout
         * parseCapabilities reads: encodeShorts(1, 2) gives 00 01 00 02.
         */
        public static byte[] encodeShorts(final int first, final int second) {
            return new byte[]{(byte) (first >> 8), (byte) first, (byte) (second >> 8), (byte) second};
        }
    }
}
