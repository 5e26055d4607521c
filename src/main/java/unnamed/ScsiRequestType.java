/*
 * SCSI request kinds, each paired with the numeric request code that getCode returns.
 */
package unnamed;

public enum ScsiRequestType {
    SCSI_VR_REQUEST_IN(0xC0),
    SCSI_VR_REQUEST_OUT(0xC1),
    HID_SCSI_COMMAND_REQUEST_SENSE(0x03);

    private int code;

    ScsiRequestType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
