package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;

/**
 * The framing of messages on the Bluetooth link to the hardware token, in reports of at most 64
 * bytes. A message's first report is its kind (0 payload, 1 vendor request, 2 ASM message, 3 the
 * token asking for more time), its length in two bytes (big-endian) and the start of its data;
 * each further report is 0x80 plus its sequence number (1, 2, ..., modulo 128) and the next data
 * bytes. The token answers a vendor request with its data as they are, then a status report:
 * 'S' and the status, 0 for success.
 */
public class HidPacket {

    static final int REPORT_SIZE = 64;

    private static final int KIND_PAYLOAD = 0;
    private static final int KIND_VENDOR_REQUEST = 1;
    private static final int KIND_ASM = 2;
    private static final int KIND_WAIT = 3;
    private static final int CONTINUATION = 0x80;
    private static final byte STATUS = 'S';

    private final ErrorSource errorSource;

    private int kind;
    private byte[] data;
    private int length = -1;
    private int position;
    private int sequence;

    public HidPacket(ErrorSource errorSource) {
        this.errorSource = errorSource;
    }

    /**
     * A vendor request block: the request type, the vendor request, the length asked for and a
     * parameter, the last two as two big-endian bytes each.
     */
    public static byte[] buildRequest(ScsiRequestType type, VendorRequest request, int length, int parameter) {
        return new byte[]{(byte) type.getCode(), (byte) request.getCode(), (byte) (length >> 8), (byte) length,
                (byte) (parameter >> 8), (byte) parameter};
    }

    /**
     * A request block of the type without a vendor request, followed by the data if there are any.
     */
    public static byte[] buildRequest(ScsiRequestType type, byte[] data, int length, int parameter) {
        byte[] block = {(byte) type.getCode(), 0, (byte) (length >> 8), (byte) length,
                (byte) (parameter >> 8), (byte) parameter};
        if (data == null) {
            return block;
        }
        byte[] request = Arrays.copyOf(block, block.length + data.length);
        System.arraycopy(data, 0, request, block.length, data.length);
        return request;
    }

    /**
     * True for a status report telling success.
     */
    public static boolean isAck(byte[] report) {
        return report != null && report.length >= 2 && report[0] == STATUS && report[1] == 0;
    }

    /**
     * The two-byte big-endian length a token gave.
     */
    public static short parseLength(byte[] reply) {
        return (short) ((reply[0] & 0xFF) << 8 | (reply[1] & 0xFF));
    }

    public void setMessage(HidMessageType type, byte[] message) {
        set(type == HidMessageType.HID_MESSAGE_TYPE_ASM ? KIND_ASM : KIND_VENDOR_REQUEST, message);
    }

    /**
     * Frames data sent after a vendor request.
     */
    public void setPayload(byte[] payload) {
        set(KIND_PAYLOAD, payload);
    }

    private void set(int kind, byte[] message) {
        this.kind = kind;
        this.data = message;
        this.length = message.length;
        this.position = 0;
        this.sequence = 0;
    }

    /**
     * The next report to send, or null when all are sent (at once for a packet without a message).
     */
    public byte[] nextChunk() {
        if (data == null || sequence > 0 && position >= length) {
            return null;
        }
        byte[] report;
        int offset;
        if (sequence == 0) {
            offset = 3;
            report = new byte[Math.min(REPORT_SIZE, offset + length)];
            report[0] = (byte) kind;
            report[1] = (byte) (length >> 8);
            report[2] = (byte) length;
        } else {
            offset = 1;
            report = new byte[Math.min(REPORT_SIZE, offset + length - position)];
            report[0] = (byte) (CONTINUATION | sequence & 0x7F);
        }
        System.arraycopy(data, position, report, offset, report.length - offset);
        position += report.length - offset;
        sequence++;
        return report;
    }

    /**
     * True until every report of a message has been appended.
     */
    public boolean needsMoreData() {
        return length < 0 || position < length;
    }

    /**
     * Takes the next report of a message being received.
     */
    public void append(byte[] report) throws CommException {
        int offset;
        if (length < 0) {
            if (report.length < 3) {
                throw new CommException(errorSource, DeviceErrorCode.ERROR_BT_PARSE_RX_BYTES.getCode());
            }
            kind = report[0] & 0xFF;
            length = (report[1] & 0xFF) << 8 | (report[2] & 0xFF);
            data = new byte[length];
            offset = 3;
        } else {
            if ((report[0] & 0xFF) != (CONTINUATION | sequence & 0x7F)) {
                throw new CommException(errorSource, DeviceErrorCode.ERROR_BT_PARSE_RX_BYTES.getCode());
            }
            offset = 1;
        }
        int count = Math.min(report.length - offset, length - position);
        System.arraycopy(report, offset, data, position, count);
        position += count;
        sequence++;
    }

    /**
     * True when the message received is the token asking for more time.
     */
    public boolean isWaitRequested() {
        return kind == KIND_WAIT;
    }

    /**
     * How many times the usual wait the token asks for.
     */
    public Integer getWaitMultiplier() {
        return data[0] & 0xFF;
    }

    public byte[] getData() {
        return data;
    }
}
