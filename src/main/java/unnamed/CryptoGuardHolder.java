package unnamed;

/**
 * Gives ProtocolCodec the CryptoGuard of the party that encodes or decodes a packet.
 */
public interface CryptoGuardHolder {
    CryptoGuard getCryptoGuard();
}
