/*
 * Encodes packets with the app SDK's guard and decodes them with the SSMS guard, checking header
 * fields, typed TLV parameters, the MAC, the destination check and replay refusal. Both guards are
 * rebuilt before each test, so the request counter and replay state start fresh every time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Packets between the app SDK and the SSMS, each side encoding and decoding with its own guard.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {

    private SsmsCryptoGuard appSdk;
    private SsmsCryptoGuard ssms;

    @Before
    public void guards() throws Exception {
        appSdk = new SsmsCryptoGuard(Endpoint.APP_SDK.getKey(), CryptoUtils.PROVIDER);
        ssms = new SsmsCryptoGuard(Endpoint.SSMS.getKey(), CryptoUtils.PROVIDER);
        // The SSMS guard is given the app SDK's key as MAC key, pairing it with the sender of
        // every packet here.
        ssms.setMacKey(Endpoint.APP_SDK.getKey());
    }

    /**
     * One parameter of each kind the codec writes: a string, an int, a 200-byte zero array and a
     * boolean.
     */
    private static Packet startup(String user) {
        Packet packet = AbstractSessionProtocol.buildRequest(MessageType.APP_STARTUP);
        packet.setDirection(Direction.REQUEST);
        packet.setSource(Endpoint.APP_SDK);
        packet.setDestination(Endpoint.SSMS);
        packet.addParameter(TlvTag.USER_ID, user);
        packet.addParameter(TlvTag.RETRY_COUNTER, 300);
        packet.addParameter(TlvTag.HASH_PIN, new byte[200]);
        packet.addParameter(TlvTag.SHORT_OTP, Boolean.TRUE);
        return packet;
    }

    private byte[] encode(Packet packet) throws Exception {
        return ProtocolCodec.encodeMessage(packet, () -> appSdk);
    }

    private Packet decode(byte[] message) throws Exception {
        return ProtocolCodec.parseMessage(message, () -> ssms);
    }

    @Test
    public void packetWithParametersComesBackAsSent() throws Exception {
        byte[] first = encode(startup("alice"));
        byte[] second = encode(startup("bob"));

        Packet packet = decode(first);
        assertEquals(MessageType.APP_STARTUP.getCode(), packet.getCommand());
        assertEquals(Direction.REQUEST, packet.getDirection());
        assertEquals(Endpoint.APP_SDK, packet.getSource());
        assertEquals(Endpoint.SSMS, packet.getDestination());
        assertEquals(SecurityMode.MAC, packet.getSecurityMode());
        assertEquals(CommandStatus.OK, packet.getStatus());
        assertEquals(0, packet.getHeader().getRequestId());
        // One iterator is shared by the getters below, which consume parameters in the order
        // startup added them.
        Iterator<TlvParser.Tlv> parameters = packet.getParameters().iterator();
        assertEquals("alice", TlvCodec.getString(TlvTag.USER_ID, parameters));
        assertEquals(Integer.valueOf(300), TlvCodec.getInteger(TlvTag.RETRY_COUNTER, parameters));
        assertArrayEquals(new byte[200], TlvCodec.getByteArray(TlvTag.HASH_PIN, parameters));
        assertEquals(Boolean.TRUE, TlvCodec.getBoolean(TlvTag.SHORT_OTP, parameters));
        // With the iterator used up, an absent tag reads as null instead of failing.
        assertNull(TlvCodec.getString(TlvTag.APP_NAME, parameters));

        // the counter moves on by the length of the packet before
        Packet next = decode(second);
        assertEquals(first.length, next.getHeader().getRequestId());
        assertEquals("bob", TlvCodec.getString(TlvTag.USER_ID, next.getParameters().iterator()));
    }

    @Test
    public void parametersAreReadInTheOrderWritten() throws Exception {
        Iterator<TlvParser.Tlv> parameters = decode(encode(startup("alice"))).getParameters().iterator();
        try {
            // The next parameter is USER_ID, so asking for RETRY_COUNTER fails and the message
            // names the tag actually found.
            TlvCodec.getInteger(TlvTag.RETRY_COUNTER, parameters);
            fail();
        } catch (ProtocolCodec.CodecException e) {
            assertTrue(e.getMessage().contains("USER_ID"));
        }
    }

    @Test
    public void tamperedPacketFailsItsMac() throws Exception {
        byte[] message = encode(startup("alice"));
        // Flipping the low bit of byte 20 must be caught by the MAC check before the packet is
        // used.
        message[20] ^= 1;
        try {
            decode(message);
            fail();
        } catch (ProtocolCodec.CodecException e) {
            assertEquals("Wrong MAC.", e.getMessage());
        }
    }

    @Test
    public void unknownDestinationIsRejected() throws Exception {
        byte[] message = encode(startup("alice"));
        // destination bits 2 to 4 set to 7, which no endpoint has
        message[3] |= 0x1C;
        try {
            decode(message);
            fail();
        } catch (ProtocolCodec.CodecException e) {
            // The tampered destination is reported instead of a MAC failure, so the destination is
            // checked before the MAC.
            assertEquals("Unknown destination detected.", e.getMessage());
        }
    }

    @Test
    public void replayedPacketIsRefused() throws Exception {
        byte[] message = encode(startup("alice"));
        // The first decode succeeds; the same bytes a second time fail with CommandException, not
        // CodecException.
        decode(message);
        try {
            decode(message);
            fail();
        } catch (ProtocolCodec.CommandException e) {
            assertTrue(e.getMessage().startsWith("Duplicate message"));
        }
    }
}
