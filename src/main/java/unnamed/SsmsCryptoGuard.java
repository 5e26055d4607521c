package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CryptoGuard of a session protocol.
 * <p>
 * Counters: one per peer and direction. A packet is sent with the counter of its destination,
 * and the counter then moves on by the packet's full length; a received packet must carry the
 * counter expected from its source, which then moves on the same way. A counter below the expected
 * one is a replay.
 * <p>
 * Encryption: AES in counter mode under the session key (32 bytes, set by the device hello and
 * replaced by the server's AES2 key), so the data part keeps its length. The initial counter block
 * is the sender's endpoint id in byte 0 and the packet counter in bytes 4 to 7.
 * <p>
 * MAC: HMAC-SHA256 cut to 16 bytes, keyed first with the key the guard is made with.
 */
public class SsmsCryptoGuard implements CryptoGuard {

    /**
     * Only four counter bytes reach the IV, so counters stay within 32 bits; a larger value would
     * give the IV of a smaller one.
     */
    private static final long MAX_COUNTER = 0xFFFFFFFFL;

    private final byte senderId;

    private final Mac mac;

    private final Cipher cipher;

    /**
     * Indexed by the low three bits of the endpoint id.
     */
    private final long[] sendCounters = new long[8];

    private final long[] receiveCounters = new long[8];

    private byte[] sessionKey;

    /**
     * The key is an endpoint's key (Endpoint.getKey()); the guard belongs to that endpoint.
     */
    public SsmsCryptoGuard(byte[] key, Provider provider) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeySpecException {
        // An unknown key throws here, before any provider lookup.
        senderId = ownerOf(key);
        mac = Mac.getInstance("HmacSHA256", provider);
        setMacKey(key);
        cipher = Cipher.getInstance("AES/CTR/NoPadding", provider);
    }

    private static byte ownerOf(byte[] key) throws InvalidKeyException {
        for (Endpoint endpoint : Endpoint.values()) {
            if (Arrays.equals(endpoint.getKey(), key)) {
                return endpoint.getId();
            }
        }
        throw new InvalidKeyException("The key is no endpoint's key.");
    }

    /**
     * Replaces the MAC key only; counters and the session key stay.
     */
    public void setMacKey(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
    }

    public void setSessionKey(byte[] key) {
        // A copy, so the caller may wipe its array; release() wipes this copy.
        sessionKey = Arrays.copyOf(key, key.length);
    }

    /**
     * Replaces the session key.
     */
    public void rekey(byte[] key) {
        // The old key is wiped before the new one is set; counters go on where they were.
        release();
        setSessionKey(key);
    }

    /**
     * Wipes and drops the session key; nothing can be encrypted until a new one is set.
     */
    public void release() {
        CryptoUtils.wipe(sessionKey);
        sessionKey = null;
    }

    /**
     * Sets every counter back to 0.
     */
    public void reset() {
        // Keys are left as they are.
        Arrays.fill(sendCounters, 0);
        Arrays.fill(receiveCounters, 0);
    }

    @Override
    public byte getSenderId() {
        return senderId;
    }

    @Override
    public boolean checkCounter(long counter, int packetLength, byte sourceId) throws InvalidAlgorithmParameterException {
        // This only checks; the caller moves the counter on with advanceReceiveCounter once the
        // packet is accepted.
        long expected = receiveCounters[sourceId & 7];
        // Below the expected counter is a replay: it gives false, not an error.
        if (counter < expected) {
            return false;
        }
        // Sums are taken in long, so they can't overflow. With 100 expected and a 40-byte packet,
        // 100 passes and 140 is expected next.
        if (counter > expected || counter + packetLength > MAX_COUNTER) {
            throw new InvalidAlgorithmParameterException("Counter " + counter + " from " + sourceId + ", expected " + expected);
        }
        return true;
    }

    public void advanceReceiveCounter(int packetLength, byte sourceId) throws InvalidAlgorithmParameterException {
        receiveCounters[sourceId & 7] = advance(receiveCounters[sourceId & 7], packetLength);
    }

    public void advanceSendCounter(long packetLength, byte destinationId) throws InvalidAlgorithmParameterException {
        sendCounters[destinationId & 7] = advance(sendCounters[destinationId & 7], packetLength);
    }

    private static long advance(long counter, long length) throws InvalidAlgorithmParameterException {
        if (counter + length > MAX_COUNTER) {
            throw new InvalidAlgorithmParameterException("Counter exhausted");
        }
        return counter + length;
    }

    @Override
    public long getCounter(byte destinationId) {
        return sendCounters[destinationId & 7];
    }

    @Override
    public void startEncryption(byte destinationId) throws GeneralSecurityException {
        // Reads the send counter, so this must come before advanceSendCounter for the same packet.
        start(Cipher.ENCRYPT_MODE, senderId, sendCounters[destinationId & 7]);
    }

    @Override
    public void startDecryption(byte sourceId, long counter) throws GeneralSecurityException {
        // The receiver builds the block from the sender's id, as the sender did in
        // startEncryption.
        start(Cipher.DECRYPT_MODE, sourceId, counter);
    }

    private void start(int mode, byte sourceId, long counter) throws GeneralSecurityException {
        if (sessionKey == null) {
            throw new InvalidKeyException("No session key");
        }
        // Sender 2 with counter 0x00012345 gives 02 00 00 00 00 01 23 45 and then eight zero
        // bytes.
        byte[] iv = new byte[16];
        iv[0] = sourceId;
        iv[4] = (byte) (counter >> 24);
        iv[5] = (byte) (counter >> 16);
        iv[6] = (byte) (counter >> 8);
        iv[7] = (byte) counter;
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
    }

    @Override
    public void decrypt(byte[] input, byte[] output) throws GeneralSecurityException {
        // CTR without padding keeps length, so output must hold input.length bytes.
        cipher.doFinal(input, 0, input.length, output, 0);
    }

    @Override
    public int decryptWithLength(byte[] input, int length, byte[] output) throws GeneralSecurityException {
        return cipher.doFinal(input, 0, length, output, 0);
    }

    @Override
    public void beginMac() {
        // Drops any partial MAC from an earlier packet.
        mac.reset();
    }

    @Override
    public void macUpdate(byte[] data, int length) {
        mac.update(data, 0, length);
    }

    @Override
    public byte[] finishMac() {
        // The first 16 of HMAC-SHA256's 32 bytes.
        return Arrays.copyOf(mac.doFinal(), 16);
    }

    @Override
    public void close() {
        // Resets the MAC only; the session key stays until release().
        mac.reset();
    }
}
