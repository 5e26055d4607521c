/*
 * Checks that HidPacket splits a message into reports with nextChunk and that a fresh HidPacket
 * joins them again with append, refusing a report that arrives out of order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HidPacketTest {

    private static List<byte[]> reports(byte[] message) {
        HidPacket packet = new HidPacket(ErrorSource.HARDWARE_DEVICE);
        packet.setMessage(HidMessageType.HID_MESSAGE_TYPE_ASM, message);
        List<byte[]> reports = new ArrayList<byte[]>();
        byte[] report;
        // nextChunk returns null once the whole message has been handed out.
        while ((report = packet.nextChunk()) != null) {
            reports.add(report);
        }
        return reports;
    }

    @Test
    public void longMessageIsSplitIntoReportsAndJoinedAgain() throws Exception {
        byte[] message = new byte[1000];
        for (int i = 0; i < message.length; i++) {
            // The (byte) cast wraps i * 7, so bytes differ along the message and a misordered join
            // fails the final comparison; e.g. i = 40 gives 280, stored as 24.
            message[i] = (byte) (i * 7);
        }
        List<byte[]> reports = reports(message);
        // The count for 1000 bytes is pinned, so a change to the report size or per-report
        // overhead shows up here.
        assertEquals(16, reports.size());

        HidPacket received = new HidPacket(ErrorSource.HARDWARE_DEVICE);
        for (byte[] report : reports) {
            assertTrue(report.length <= HidPacket.REPORT_SIZE);
            assertTrue(received.needsMoreData());
            received.append(report);
        }
        assertFalse(received.needsMoreData());
        assertFalse(received.isWaitRequested());
        assertArrayEquals(message, received.getData());
    }

    @Test
    public void reportOutOfSequenceIsRejected() throws Exception {
        List<byte[]> reports = reports(new byte[200]);
        HidPacket received = new HidPacket(ErrorSource.HARDWARE_DEVICE);
        received.append(reports.get(0));
        try {
            // Report 1 is skipped; the error carries the ErrorSource from the constructor as code
            // and the parse error as subCode.
            received.append(reports.get(2));
            fail();
        } catch (CommException e) {
            assertEquals(ErrorSource.HARDWARE_DEVICE.getCode(), e.code);
            assertEquals(DeviceErrorCode.ERROR_BT_PARSE_RX_BYTES.getCode(), e.subCode);
        }
    }
}
