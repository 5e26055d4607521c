package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

/**
 * The counters, cipher and MAC ProtocolCodec uses for one party of the protocol. Endpoints are
 * given by their id (Endpoint.getId()).
 */
public interface CryptoGuard {

    /**
     * The id of the endpoint this guard belongs to.
     */
    byte getSenderId();

    /**
     * True when the counter of a received packet is the next one expected from the source; false
     * for a packet already taken (a replay). Throws for a counter no packet of this source can
     * have yet.
     */
    boolean checkCounter(long counter, int packetLength, byte sourceId) throws InvalidAlgorithmParameterException;

    void startDecryption(byte sourceId, long counter) throws GeneralSecurityException;

    void startEncryption(byte destinationId) throws GeneralSecurityException;

    /**
     * Runs the started cipher over the whole input; output may be the input array.
     */
    void decrypt(byte[] input, byte[] output) throws GeneralSecurityException;

    /**
     * Runs the started cipher (encryption or decryption) over the first length bytes and returns
     * the number of bytes written; output may be the input array.
     */
    int decryptWithLength(byte[] input, int length, byte[] output) throws GeneralSecurityException;

    void beginMac();

    void macUpdate(byte[] data, int length);

    /**
     * The 16-byte MAC of the bytes given since beginMac.
     */
    byte[] finishMac();

    /**
     * The counter the next packet to the destination is sent with.
     */
    long getCounter(byte destinationId);

    /**
     * Ends the current cipher and MAC operation.
     */
    void close();
}
