/*
 * Turns packets into bytes and back, using one layout: a 16-byte header, an optional 256-byte
 * encrypted session key, TLV-encoded parameters, and an optional 16-byte MAC. parseMessage and
 * parseHeader wrap a byte array in a stream for readMessage and readHeader. Those read the version
 * byte and delegate header parsing, then check the counter, verify the MAC and decrypt through the
 * CryptoGuard from the holder before TlvParser builds the parameters. encodeMessage writes the
 * same layout, encrypting and MACing through the guard. Each direction closes the guard at the
 * end, and for Version_2 it moves the guard's send or receive counter on by the full message size.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.List;

public class ProtocolCodec {
    /**
     * Milliseconds that every blocking read here, and TlvParser's value reads, may spend waiting
     * for missing bytes before failing with TIMEOUT; changing it affects all later reads.
     */
    static int timeout;
    /**
     * Milliseconds slept between retries when a read reports end of stream; the total wait is
     * counted down from timeout in steps of this size.
     */
    static int retryInterval;
    private static List<ProtocolVersion> SUPPORTED_VERSIONS;

    static {
        timeout = 10000;
        retryInterval = 500;
        // Versions accepted both when decoding the first header byte and before encoding; an
        // unknown value maps to null in fromValue and so is never contained here.
        ProtocolCodec.SUPPORTED_VERSIONS = Arrays.asList(ProtocolVersion.Version_1, ProtocolVersion.Version_2);
    }

    /**
     * Computes the full on-wire size of a message, which is the amount counters are checked and
     * advanced by. getChecksum is the data-part length here, as readData uses it. Example: 40 data
     * bytes with MAC gives 16 + 40 + 16 = 72; adding the extended flag gives 328.
     */
    private static int getHeaderLength(final PacketHeader packetHeader) {
        int headerLength;
        headerLength = 16 + packetHeader.getChecksum();
        if (packetHeader.isExtended()) {
            headerLength += 256;
        }
        if (packetHeader.getSecurityMode() == SecurityMode.MAC) {
            headerLength += 16;
        }
        return headerLength;
    }

    /**
     * Decodes one message in a fixed order: header, destination filter, replay counter check,
     * optional session key, decryption setup, data, MAC check over the still-encrypted data,
     * in-place decryption, TLV parsing, then the Version_2 receive-counter update. The order
     * matters because the MAC is computed over ciphertext, so decrypting first would make it fail.
     */
    private static Packet readMessage(final InputStream in,
                                      final CryptoGuardHolder cryptoGuardCallback) {
        try {
            PacketHeader header;
            Packet packet;
            CryptoGuard cryptoGuard;
            if (in == null) {
                throw new CodecException("Passed input stream is null.", CodecErrorCode.INPUTSTREAM_IS_NULL);
            }
            if (cryptoGuardCallback == null) {
                throw new CodecException("Passed cryptoGuardCallback is null.", CodecErrorCode.CRYPTOGUARD_NOT_INITIALIZED);
            }
            cryptoGuard = null;
            try {
                header = readHeader(in);
                packet = new Packet(header);
                packet.getVersion();
                cryptoGuard = cryptoGuardCallback.getCryptoGuard();
                // A message addressed to another endpoint is not decoded: its remaining available
                // bytes are consumed and a packet holding only the header is returned, with no
                // counter check or parameters.
                if (cryptoGuard.getSenderId() != header.getDestination().getId()) {
                    readRemainingData(header, in);
                    return packet;
                }
                // RESET messages skip the counter check; for all others a false result from
                // checkCounter, for this request id, size and source, is reported as a duplicate.
                if (header.getCommand() != MessageType.RESET.getCode()) {
                    try {
                        if (!cryptoGuard.checkCounter(header.getRequestId(), getHeaderLength(header), header.getSource().getId())) {
                            throw new CommandException("Duplicate message", header);
                        }
                    } catch (InvalidAlgorithmParameterException ex) {
                        throw new CodecException("Invalid counter=" + header.getRequestId(), CodecErrorCode.INVALID_COUNTER, ex, (byte) 0);
                    }
                }
                // The 256-byte session key is read into payload, but this path then always ends in
                // a CodecException.
                if (header.isExtended()) {
                    packet.payload = readEncryptedSessionKey(in);
                    CodecErrorCode.MISSING_SESSIONKEY_DECRYPTOR.report();
                    final CodecException ex2 = new CodecException("Cannot decrypt session key, because decryptor is missing.");
                    CodecException.logError();
                    throw ex2;
                }
                // The decryption state has to be set up from the source id and request id before
                // the data part is read and decrypted below.
                if (header.isFlag()) {
                    try {
                        final byte sourceId = header.getSource().getId();
                        header.getDestination().getId();
                        cryptoGuard.startDecryption(sourceId, header.getRequestId());
                    } catch (InvalidAlgorithmParameterException ex5) {
                        throw new CodecException("Invalid counter=" + header.getRequestId() + ". Internal state was: " + cryptoGuard, CodecErrorCode.INVALID_COUNTER, (byte) 0);
                    } catch (GeneralSecurityException ex3) {
                        throw new CodecException("GeneralSecurityException: " + ex3.getMessage() + ". Internal state was: " + cryptoGuard, CodecErrorCode.GENERAL_SECURITY_EXCEPTION, (byte) 0);
                    }
                }
                byte[] data;
                try {
                    data = readData(header.getChecksum(), in);
                    // The MAC covers the raw header bytes followed by the data exactly as
                    // received, so it is checked before decryption.
                    if (header.getSecurityMode() == SecurityMode.MAC) {
                        final byte[] signature = readSignature(in);
                        cryptoGuard.beginMac();
                        cryptoGuard.macUpdate(header.getHeaderBytes(), header.getHeaderBytes().length);
                        cryptoGuard.macUpdate(data, data.length);
                        if (signature == null) {
                            throw new CodecException("MAC is missing.", CodecErrorCode.MISSING_SIGNATURE, (byte) 0);
                        }
                        if (!Arrays.equals(cryptoGuard.finishMac(), signature)) {
                            throw new CodecException("Wrong MAC.", CodecErrorCode.INVALID_MAC_SIGNATURE, (byte) 0);
                        }
                    }
                    // Decrypts in place: the same array is passed as input and output, so data
                    // holds plaintext afterwards.
                    if (header.isFlag()) {
                        try {
                            cryptoGuard.decrypt(data, data);
                        } catch (GeneralSecurityException ex4) {
                            final CodecException ex7 = new CodecException("Error decrypting tlv.", CodecErrorCode.INVALID_DECRYPTED_CONTENT, (byte) 0);
                            ex7.initCause(ex4);
                            throw ex7;
                        }
                    }
                    // Only the first getChecksum bytes are parsed, which here is the whole data
                    // array.
                    packet.setParameters(TlvParser.parse(data, header.getChecksum()));
                } catch (CodecException ex8) {
                    CodecException.logError();
                    throw ex8;
                }
                // Version_2 moves the receive counter on by the full message size, matching the
                // send side, which advances by the encoded byte count.
                if (header.getVersion() == ProtocolVersion.Version_2) {
                    try {
                        ((SsmsCryptoGuard) cryptoGuard).advanceReceiveCounter(getHeaderLength(header), header.getSource().getId());
                    } catch (InvalidAlgorithmParameterException ex7) {
                        throw new CodecException("cannot update receive counter", CodecErrorCode.INVALID_COUNTER, ex7, (byte) 0);
                    }
                }
            } finally {
                // The guard is closed on every exit after it was obtained, including the early
                // return and every throw; an IllegalStateException from close is swallowed so it
                // does not replace the real result or error.
                if (cryptoGuard != null) {
                    try {
                        cryptoGuard.close();
                    } catch (IllegalStateException ex9) {
                    }
                }
            }
            return packet;
        } catch (Throwable thrown) {
            // Rethrows checked CodecException and CommandException without declaring them, so
            // readMessage needs no throws clause; parseMessage declares them for its callers.
            throw sneakyThrow(thrown);
        }
    }

    public static Packet parseMessage(final byte[] array,
                                      final CryptoGuardHolder cryptoGuardCallback)
            throws CodecException, CommandException {
        if (array == null) {
            throw new CodecException("Passed byte array is null.", CodecErrorCode.INVALID_PARAMETER);
        }
        // The array is read as a stream; a truncated array makes the timed reads below hit end of
        // stream repeatedly until the timeout expires.
        return readMessage(new ByteArrayInputStream(array), cryptoGuardCallback);
    }

    /**
     * Reads the version byte itself, rejects anything not in SUPPORTED_VERSIONS, and leaves the
     * rest of the header to PacketHeader.readHeader with the stream positioned after that byte.
     */
    private static PacketHeader readHeader(final InputStream inputStream) {
        try {
            if (inputStream == null) {
                throw new CodecException("Passed input stream is null.", CodecErrorCode.INPUTSTREAM_IS_NULL);
            }
            final int unsignedByte = readUnsignedByte(inputStream);
            final ProtocolVersion fromValue = ProtocolVersion.fromValue(unsignedByte);
            if (!ProtocolCodec.SUPPORTED_VERSIONS.contains(fromValue)) {
                throw new CodecException("Invalid protocol version number detected: " + unsignedByte + "; " + ((fromValue != null) ? fromValue.name() : ""), CodecErrorCode.WRONG_VERSION);
            }
            return PacketHeader.readHeader(inputStream, fromValue);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static PacketHeader parseHeader(final byte[] array)
            throws CodecException {
        if (array == null) {
            throw new CodecException("Passed byte array is null.", CodecErrorCode.INVALID_PARAMETER);
        }
        return readHeader(new ByteArrayInputStream(array));
    }

    private static byte[] readData(final int length, final InputStream inputStream)
            throws CodecException {
        byte[] fully;
        // A zero length returns an empty array without touching the stream, so messages with no
        // parameters never wait on the timeout.
        if (length == 0) {
            fully = new byte[0];
        } else {
            try {
                fully = readFully(length, inputStream, ProtocolCodec.timeout, ProtocolCodec.retryInterval);
            } catch (IOException ex) {
                throw new CodecException("IOException, when reading the data part.", CodecErrorCode.IO_DATAPART, ex);
            }
        }
        return fully;
    }

    static byte[] readFully(final int length, final InputStream inputStream, final int timeoutMs,
                            final int intervalMs) throws IOException, CodecException {
        return readFullyWithTimeout(new byte[length], 0, length, inputStream, timeoutMs, intervalMs);
    }

    /**
     * Builds the 16-byte header and then appends the session key, the TLV data, encrypted when the
     * packet's flag is set, and the MAC over everything written before it. The counter comes from
     * the guard for the destination. The guard is closed in finally whatever the outcome.
     */
    public static byte[] encodeMessage(final Packet packet,
                                       final CryptoGuardHolder cryptoGuardCallback)
            throws EncodingException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final boolean withMac = packet.getSecurityMode() == SecurityMode.MAC;
        final boolean encrypt = packet.isFlag();
        packet.getVersion();
        final CryptoGuard cryptoGuard = cryptoGuardCallback.getCryptoGuard();
        try {
            final byte[] encodeTlvs = encodeTlvs(packet.getParameters());
            final int length = encodeTlvs.length;
            final PacketHeader header = packet.getHeader();
            final byte[] payload = packet.payload;
            final ProtocolVersion version = header.getVersion();
            final boolean headerMac = header.getSecurityMode() == SecurityMode.MAC;
            final boolean headerFlag = header.isFlag();
            final Direction direction = header.getDirection();
            final int command = header.getCommand();
            final Endpoint destination = header.getDestination();
            final Endpoint source = header.getSource();
            final int status = header.getStatus().getCode();
            // A counter value is only requested from the guard when MAC, encryption or Version_2
            // is in use; otherwise zero is written into the counter field.
            final boolean withCounter = headerMac || headerFlag || version == ProtocolVersion.Version_2;
            if (!ProtocolCodec.SUPPORTED_VERSIONS.contains(version)) {
                final String string = "Invalid version number detected: " + ((version == null) ? "<null>" : version.name());
                CodecErrorCode.WRONG_VERSION.report();
                throw new EncodingException(string);
            }
            // The header is version, a zero byte, a mode byte, flags, command in two bytes,
            // status, a zero byte, counter in four bytes, data length in two bytes and two zero
            // bytes: 16 bytes in total, matching the base size in getHeaderLength.
            byteArrayOutputStream.write(version.getValue());
            byteArrayOutputStream.write(0);
            // Bit 0 marks MAC mode and bit 1 marks a response.
            byteArrayOutputStream.write((headerMac ? 1 : 0) | ((direction == Direction.RESPONSE) ? 2 : 0));
            // Flags byte: bit 0 encryption, bit 1 session key present, bits 2 to 4 destination,
            // bits 5 to 7 source. Example: an encrypted message from DEVICE to SSMS gives 0x01 |
            // 0x0C | 0x20 = 0x2D.
            int flags = headerFlag ? 1 : 0;
            // DEVICE_HELLO must carry exactly 256 payload bytes, the same fixed size
            // readEncryptedSessionKey reads back.
            if (command == MessageType.DEVICE_HELLO.getCode()) {
                if (payload == null || payload.length != 256) {
                    CodecErrorCode.WRONG_LENGTH_ENC_SESSIONKEY.report();
                    throw new EncodingException("Encrypted session key must have a length of 256");
                }
                flags |= 0x2;
            }
            // CLIENT sets no destination bits; SSMS is encoded as both the DEVICE and APP_SDK
            // bits.
            switch (destination) {
                case CLIENT: {
                    break;
                }
                case DEVICE: {
                    flags |= 0x4;
                    break;
                }
                case APP_SDK: {
                    flags |= 0x8;
                    break;
                }
                case SSMS: {
                    flags |= (0x4 | 0x8);
                    break;
                }
                case BID_REQUESTER: {
                    flags |= 0x10;
                    break;
                }
                default: {
                    final String string2 = "Invalid destination: " + destination;
                    CodecErrorCode.INVALID_DESTINATION.report();
                    throw new EncodingException(string2);
                }
            }
            // Source bits mirror the destination ones, shifted by 4 bits, with CLIENT again
            // leaving them clear.
            switch (source) {
                case CLIENT: {
                    break;
                }
                case DEVICE: {
                    flags |= 0x20;
                    break;
                }
                case APP_SDK: {
                    flags |= 0x40;
                    break;
                }
                case SSMS: {
                    flags |= (0x40 | 0x20);
                    break;
                }
                case BID_REQUESTER: {
                    flags |= 0x80;
                    break;
                }
                default: {
                    final String string3 = "Invalid source: " + source;
                    CodecErrorCode.INVALID_SOURCE.report();
                    throw new EncodingException(string3);
                }
            }
            byteArrayOutputStream.write(flags);
            byteArrayOutputStream.write(command >> 8 & 0xFF);
            byteArrayOutputStream.write(command & 0xFF);
            byteArrayOutputStream.write(status);
            byteArrayOutputStream.write(0);
            int counter = 0;
            if (withCounter) {
                counter = (int) cryptoGuard.getCounter(destination.getId());
            }
            // Counter written big-endian; the unsigned shift takes its top byte without sign
            // extension.
            byteArrayOutputStream.write(counter >>> 24);
            byteArrayOutputStream.write(counter >> 16 & 0xFF);
            byteArrayOutputStream.write(counter >> 8 & 0xFF);
            byteArrayOutputStream.write(counter & 0xFF);
            // The header's length field is the plaintext TLV length, written as two bytes, high
            // byte first.
            byteArrayOutputStream.write(length >> 8 & 0xFF);
            byteArrayOutputStream.write(length & 0xFF);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(0);
            // Any payload is written straight after the header, before the TLV data, for every
            // command, not only DEVICE_HELLO.
            if (payload != null) {
                try {
                    byteArrayOutputStream.write(payload);
                } catch (IOException ex) {
                    CodecErrorCode.WRITE_SESSIONKEY.report();
                    throw new EncodingException("IOException, when writing the encrypted session key.", ex);
                }
            }
            int length2 = 0;
            // When length is 0 nothing is encrypted or written. Otherwise the guard's returned
            // length decides how many bytes of the buffer are emitted.
            if (length > 0) {
                if (encrypt) {
                    cryptoGuard.startEncryption(packet.getDestination().getId());
                    length2 = cryptoGuard.decryptWithLength(encodeTlvs, encodeTlvs.length, encodeTlvs);
                } else {
                    length2 = encodeTlvs.length;
                }
                byteArrayOutputStream.write(encodeTlvs, 0, length2);
            }
            // The MAC is computed over every byte written so far, header, payload and data, and is
            // appended last.
            if (withMac) {
                cryptoGuard.beginMac();
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                cryptoGuard.macUpdate(byteArray, byteArray.length);
                try {
                    byteArrayOutputStream.write(cryptoGuard.finishMac());
                } catch (IOException ex2) {
                    CodecErrorCode.WRITE_SIGNATURE.report();
                    throw new EncodingException("IOException, when writing signature data.", ex2);
                }
            }
            final PacketHeader header2 = packet.getHeader();
            final long messageSize = byteArrayOutputStream.size();
            // Version_2 moves the send counter on by the complete encoded size, MAC included.
            if (header2.getVersion() == ProtocolVersion.Version_2) {
                try {
                    ((SsmsCryptoGuard) cryptoGuard).advanceSendCounter(messageSize, header2.getDestination().getId());
                } catch (InvalidAlgorithmParameterException ex3) {
                    CodecErrorCode.INVALID_COUNTER.report();
                    throw new EncodingException("cannot update send counter", ex3);
                }
            }
            return byteArrayOutputStream.toByteArray();
        } catch (GeneralSecurityException ex4) {
            CodecErrorCode.WRITE_DATAPART.report();
            throw new EncodingException("Invalid key", ex4);
        } finally {
            // The guard is closed even when encoding throws, so each encode needs a holder whose
            // guard may be closed afterwards.
            if (cryptoGuard != null) {
                cryptoGuard.close();
            }
        }
    }

    /**
     * Consumes whatever the stream reports as available. It returns that data behind a copy of the
     * first 16 header bytes, so the header must expose at least 16 bytes.
     */
    private static byte[] readRemainingData(final PacketHeader packetHeader,
                                            final InputStream stream) throws CodecException {
        try {
            int available = stream.available();
            byte[] buffer = new byte[available + 16];
            System.arraycopy(packetHeader.getHeaderBytes(), 0, buffer, 0, 16);
            return readFullyWithTimeout(buffer, 16, available, stream, ProtocolCodec.timeout, ProtocolCodec.retryInterval);
        } catch (EOFException ex) {
            throw new CodecException("Unexpected EndOfFile, when determining the remaining data length state.", CodecErrorCode.EOF_SETUP_TRANSFERDATA, ex, (byte) 0);
        } catch (IOException ex2) {
            throw new CodecException("IOException, when determining the remaining data length state.", CodecErrorCode.IO_SETUP_TRANSFERDATA, ex2, (byte) 0);
        }
    }

    private static byte[] encodeTlvs(final List<TlvParser.Tlv> list) throws EncodingException {
        assert list != null : "TLVs must not be null!";
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (final TlvParser.Tlv tlv : list) {
            TlvCodec.writeTlv(tlv.tag.getNumber(), tlv.value, byteArrayOutputStream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Fills count bytes starting at offset. End of stream is not final: it sleeps sleepInterval
     * and tries again, failing only when the remaining time drops below zero. With the defaults of
     * 10000 and 500 ms, the 21st consecutive empty read brings it to -500 and throws. Successful
     * reads don't use up the time.
     */
    static byte[] readFullyWithTimeout(final byte[] array, int offset, final int count,
                                       final InputStream inputStream, int remainingTime,
                                       final int sleepInterval) throws IOException, CodecException {
        if (array.length < offset + count) {
            throw new CodecException("Buffer for data is too small.", CodecErrorCode.BUFFER_TOO_SMALL);
        }
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        int total = 0;
        while (total < count) {
            final int read = dataInputStream.read(array, offset, count - total);
            if (read == -1) {
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the loop continues; later sleeps then
                    // return at once, so the remaining time runs out after quick iterations.
                    Thread.currentThread().interrupt();
                }
                remainingTime -= sleepInterval;
            } else {
                total += read;
                offset += read;
            }
            if (remainingTime < 0) {
                throw new CodecException("Timeout when reading amount of data.", CodecErrorCode.TIMEOUT);
            }
        }
        return array;
    }

    private static int readUnsignedByte(final InputStream inputStream) throws CodecException {
        int read;
        try {
            read = inputStream.read();
        } catch (IOException ex) {
            throw new CodecException("IOException, when reading a byte.", CodecErrorCode.PARSE_IOEXCEPTION, ex);
        }
        if (read == -1) {
            throw new CodecException("Unexpected EndOfFile, when reading a byte.", CodecErrorCode.UNEXPECTED_EOF);
        }
        // Returns 0 to 255; end of stream is an error here rather than a retry, unlike the timed
        // reads.
        return read & 0xFF;
    }

    private static byte[] readEncryptedSessionKey(final InputStream inputStream)
            throws CodecException {
        try {
            // Fixed at 256 bytes, the same size getHeaderLength adds for extended headers.
            return readFully(256, inputStream, ProtocolCodec.timeout, ProtocolCodec.retryInterval);
        } catch (IOException ex) {
            throw new CodecException("IOException, when reading the encrypted session key.", CodecErrorCode.IO_SESSIONKEY, ex, (byte) 0);
        }
    }

    private static byte[] readSignature(final InputStream inputStream) throws CodecException {
        try {
            // Fixed at 16 bytes, the MAC size getHeaderLength adds and the array finishMac's
            // result is compared with.
            return readFully(16, inputStream, ProtocolCodec.timeout, ProtocolCodec.retryInterval);
        } catch (IOException ex) {
            throw new CodecException("IOException, when reading the signature.", CodecErrorCode.IO_SIGNATURE, ex);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    public enum ProtocolVersion {
        Version_1(1),
        Version_2(2);

        private int value;

        ProtocolVersion(final int value) {
            this.value = value;
        }

        /**
         * Linear scan over the constants; any value other than 1 or 2 returns null, which
         * readHeader then rejects.
         */
        public static ProtocolVersion fromValue(final int n) {
            ProtocolVersion version = null;
            for (final ProtocolVersion protocolVersion : values()) {
                if (protocolVersion.value == n) {
                    version = protocolVersion;
                    break;
                }
            }
            return version;
        }

        public final int getValue() {
            return value;
        }
    }

    public static final class CommandException extends Exception {
        protected CommandException(final String message, final PacketHeader packetHeader) {
            // The command code is appended to the message so duplicates can be told apart in logs.
            super(message + " Command " + packetHeader.getCommand());
        }
    }

    public static final class CodecException extends Exception {
        public CodecException(final String message) {
            super(message);
        }

        /**
         * Each constructor taking an error code reports it at construction, so creating the
         * exception already reports the code even before it is thrown.
         */
        protected CodecException(final String message, final CodecErrorCode errorCode) {
            super(message);
            errorCode.report();
        }

        protected CodecException(final String message, final CodecErrorCode errorCode, final byte marker) {
            super(message);
            errorCode.report();
        }

        protected CodecException(final String message, final CodecErrorCode errorCode,
                                 final Throwable cause) {
            super(message, cause);
            errorCode.report();
        }

        protected CodecException(final String message, final CodecErrorCode errorCode,
                                 final Throwable cause, final byte marker) {
            super(message, cause);
            errorCode.report();
        }

        public static void logError() {
        }
    }

    public static final class EncodingException extends Exception {
        public EncodingException(final String message) {
            super(message);
        }

        public EncodingException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
