/*
 * Carries out vendor requests over a byte channel, building each request with HidPacket and
 * passing the shared transport to every packet and every thrown CommException. Each exchange
 * writes a packet chunk by chunk and then reads back the reply and an acknowledgement. When no
 * acknowledgement arrives, the code logs a code, sends a request-sense command and tries again,
 * for at most three attempts. sendParameterBlock writes a payload to the device. readParameter
 * fetches one parameter, querying its length first when needed, and then turns the raw reply into
 * the shape that caller expects.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;

// Vendor Request command wrapper.
public class VendorCommandSender {

    /**
     * Prefix "HW/" plus the simple class name; each log block in this class opens with it.
     */
    private String logTag = "HW/" + CommonUtils.classSimpleName(VendorCommandSender.class);
    private final ErrorSource transport;
    private final ByteChannel channel;


    public VendorCommandSender(final ErrorSource transport, final ByteChannel channel) {
        this.transport = transport;
        this.channel = channel;
    }


    /**
     * Writes every chunk that nextChunk returns, flushing after each one, until it returns null; a
     * packet with no chunks writes nothing.
     */
    private void pumpMessages(HidPacket packet) throws CommException {
        byte[] message;
        while ((message = packet.nextChunk()) != null) {
            channel.write(message);
            channel.flush();
        }
    }


    /**
     * Sends a request-sense command with no data, then reads two replies with a 10000 timeout and
     * returns the first. It runs between retries after an acknowledgement is missed.
     */
    private byte[] requestSense() throws CommException {
        byte[] data   = null;
        byte[] reqMsg = null;

        HidPacket packet = new HidPacket(transport);
        reqMsg = HidPacket.buildRequest(ScsiRequestType.HID_SCSI_COMMAND_REQUEST_SENSE, data, 0, 0);
        CommonUtils.noOp();
        packet.setMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, reqMsg);
        pumpMessages(packet);

        byte[] lenVal;
        byte[] lenAck;
        lenVal = channel.read(10000);
        CommonUtils.noOp();
        lenAck = channel.read(10000);
        CommonUtils.noOp();
        return lenVal;
    }


    /**
     * Tag codes passed as the last argument to buildRequest, both for the length query and for the
     * parameter read.
     */
    static enum ParameterTag {
        TagBluetoothVersion(0xdf09),
        TagDeviceName(0xdf31),
        TagFirmwareVersion(3);

        int tagCode;


        private ParameterTag(int tagCode) {
            this.tagCode = tagCode;
        }

    }


    /**
     * Chooses which request readParameter builds and how it post-processes the reply.
     */
    enum ParameterId {
        BluetoothVersion,
        DeviceName,
        FirmwareVersion,
        ProductId,
        SerialNumber,
        CheckBattery;

        /**
         * Returns a copy of the constants in declaration order.
         */
        public static ParameterId[] copyValues() {
            return values().clone();
        }

    }


    /**
     * Keeps only the bytes at even indices and stops at the first zero among them or at the end.
     * For example, {0x41,0,0x42,0,0,0} gives "AB": index 0 gives 'A', index 2 gives 'B', and index
     * 4 is zero. The result is encoded with the platform default charset.
     */
    private static byte[] extractAscii(byte[] aDisorderedSrc) {
        int i = 0;
        String output = "";
        while (i < aDisorderedSrc.length && aDisorderedSrc[i] != 0) {
            output += (char) aDisorderedSrc[i];
            i += 2;
        }
        return output.getBytes();
    }


    /**
     * Writes vendor specific data.
     *
     * @param payload a byte array with the data to send.
     * @throws CommException if the vendor specific data transmission fails.
     */
    final void sendParameterBlock(byte[] payload) throws CommException {
        int attempt = 0;
        byte[] reqMsg = null;
        byte[] ack = null;
        byte[] data = null;

        // Header packet that names VR_SET_PARAMETER and gives the payload length.
        HidPacket messageOne = new HidPacket(transport);
        reqMsg  = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_OUT, VendorRequest.VR_SET_PARAMETER, payload.length, 0);
        messageOne.setMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, reqMsg);

        new HidPacket(transport);

        // Second packet, holding the raw payload bytes.
        HidPacket messageThree = new HidPacket(transport);
        data = payload;
        messageThree.setPayload(data);

        // Each attempt sends the header and then the payload before reading one acknowledgement,
        // with a timeout of 0x2710 (10000).
        do {
            pumpMessages(messageOne);
            pumpMessages(messageThree);
            ack = channel.read(0x2710);
            if (HidPacket.isAck(ack)) {
                return;
            } else {
                Logger.LOG.beginThreadBlock(logTag)
                        .appendCode(632)
                        .newLine();
            }
            // If no acknowledgement arrives, a request sense runs before the next attempt; after
            // the third miss the loop ends and the failure exception is thrown.
            requestSense();
            CommonUtils.noOp();
            ++attempt;
        } while (attempt < 3);

        throw new CommException(transport, DeviceErrorCode.BT_DEVICE_VENDOR_REQUEST_FAILURE.getCode());
    }


    /**
     * Performs a device vendor request
     *
     * @return the data associated to the parameter id requested.
     * @throws CommException if an Exception occurs.
     */
    final byte[] readParameter(ParameterId parameterId) throws CommException {
        ParameterTag tag = null;
        short len = 0;
        byte[] lenVal = null;
        byte[] lenAck = null;
        int i = 0;
        int attempt = 0;
        byte[] reqMsg = null;
        byte[] data = null;
        byte[] messageAck = null;
        byte[] messageData = null;

        // One packet, reused on every retry of the data request.
        HidPacket operative = new HidPacket(transport);

        // Only the device name length is queried from the device; the others use a fixed length.
        lengthQuery:
        {
            switch (parameterId) {
                case BluetoothVersion:
                case FirmwareVersion:
                case ProductId:
                case SerialNumber:
                case CheckBattery:
                    len = 64;
                    break lengthQuery;
                case DeviceName:
                    tag = ParameterTag.TagDeviceName;
                    break;
                default:
                    tag = null;
                    break;
            }
            do {
                HidPacket packet = new HidPacket(transport);
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER_LENGTH, 2, tag.tagCode);
                packet.setMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, reqMsg);
                pumpMessages(packet);
                lenVal = channel.read(10000);
                lenAck = channel.read(10000);
                // Only an acknowledged reply is parsed into len; the loop then ends early.
                if (HidPacket.isAck(lenAck)) {
                    len = HidPacket.parseLength(lenVal);
                    Logger.LOG.beginThreadBlock(logTag)
                            .appendCode(631)
                            .appendInt(len)
                            .newLine();
                    break;
                } else {
                    Logger.LOG.beginThreadBlock(logTag)
                            .appendCode(630)
                            .newLine();
                }
                requestSense();
                CommonUtils.noOp();
            } while (++attempt < 3);
        }

        // The three tagged parameters request len bytes. ProductId and SerialNumber ask for 2, and
        // CheckBattery asks for 0. For those last three, len (64) only decides that the request
        // gets sent.
        switch (parameterId) {
            case BluetoothVersion:
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER, len, ParameterTag.TagBluetoothVersion.tagCode);
                break;
            case DeviceName:
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER, len, ParameterTag.TagDeviceName.tagCode);
                break;
            case FirmwareVersion:
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PARAMETER, len, ParameterTag.TagFirmwareVersion.tagCode);
                break;
            case ProductId:
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_PRODUCT_ID, 2, 0);
                break;
            case SerialNumber:
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_SERIAL_NUMBER, 2, 8);
                break;
            case CheckBattery:
                reqMsg = HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_CHECK_BATTERY, 0, 0);
                break;
            default:
                return data;
        }

        // len is 0 only for DeviceName, when its length query failed or reported zero; in that
        // case nothing is sent and messageData is null.
        if (len != 0) {
            operative.setMessage(HidMessageType.HID_MESSAGE_TYPE_VENDOR_REQUEST, reqMsg);
            for (attempt = 0; attempt < 3; ++attempt) {
                pumpMessages(operative);
                messageData = channel.read(10000);
                messageAck = channel.read(10000);
                if (HidPacket.isAck(messageAck)) {
                    break;
                }
                Logger.LOG.beginThreadBlock(logTag)
                        .appendCode(633)
                        .newLine();
                requestSense();
                CommonUtils.noOp();
            }
            // attempt can only reach 3 when every try missed its acknowledgement, because an
            // acknowledgement breaks out of the loop first.
            if (attempt == 3) {
                throw new CommException(transport, DeviceErrorCode.BT_DEVICE_VENDOR_REQUEST_FAILURE.getCode());
            }
        } else {
            messageData = null;
        }

        switch (parameterId) {
            case BluetoothVersion:
            case FirmwareVersion:
                // Looks for the first "V" or "v", digit, ".", digit, digit sequence. For "FW
                // V1.23" the result is {1, 23}: the major digit and the two-digit minor. If there
                // is no match, data stays null.
                for (i = 0; i < messageData.length; ++i) {
                    if (messageData[i] != 'V' && messageData[i] != 'v'
                            || !Character.isDigit((char) messageData[i + 1])
                            || messageData[i + 2] != '.'
                            || !Character.isDigit((char) messageData[i + 3])
                            || !Character.isDigit((char) messageData[i + 4])) continue;
                    data = new byte[2];
                    data[0] = Byte.parseByte(String.valueOf((char) messageData[i + 1]));
                    data[1] = Byte.parseByte(String.valueOf((char) messageData[i + 3]) + String.valueOf((char) messageData[i + 4]));
                    break;
                }
                messageData = data;
                break;

            case DeviceName:
                // A non-zero length keeps the raw reply; a zero length gives an empty array
                // instead of null.
                if (len != 0) break;
                messageData = new byte[0];
                break;

            case ProductId:
                // Swaps the first two bytes, so {0x34,0x12} becomes {0x12,0x34}, and drops the
                // rest.
                messageData = new byte[]{messageData[1], messageData[0]};
                break;

            case SerialNumber:
                messageData = extractAscii(messageData);
                break;

            case CheckBattery:
            default:
                break;
        }

        // Returns a copy of the final array, or null when there is no data.
        data = messageData == null ? null : Arrays.copyOf(messageData, messageData.length);

        return data;
    }

}
