package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the Bluetooth link to the hardware token: AES-128 keyed by the 16-byte challenge
 * the token gave when the link was made, in CBC mode with PKCS#5 padding; each message is its
 * random IV followed by the ciphertext.
 */
public class SecureChannel {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final ErrorSource errorSource;

    private final SecretKeySpec key;

    /**
     * A null or empty challenge throws IllegalArgumentException here. A length AES rejects fails
     * later at init and is reported as an encryption or decryption error.
     */
    public SecureChannel(ErrorSource errorSource, byte[] challenge) {
        this.errorSource = errorSource;
        this.key = new SecretKeySpec(challenge, "AES");
    }

    /**
     * The vendor request that asks the token for its challenge.
     */
    public static byte[] getChallengeCommand() {
        // It asks for 16 bytes, the AES-128 key length.
        return HidPacket.buildRequest(ScsiRequestType.SCSI_VR_REQUEST_IN, VendorRequest.VR_GET_CHALLENGE, 16, 0);
    }

    public byte[] encrypt(byte[] message) throws CommException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = new byte[16];
            // Each message gets a fresh random IV, so encrypting the same plaintext twice gives
            // different output.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(message);
            // A 20-byte message pads to 32 bytes of ciphertext, so the result is 16 + 32 = 48
            // bytes.
            byte[] result = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_ENCRYPTION_FAILED.getCode());
        }
    }

    public byte[] decrypt(byte[] message) throws CommException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A message shorter than 16 bytes makes IvParameterSpec throw
            // IllegalArgumentException, which is caught below. Exactly 16 bytes leaves no
            // ciphertext and fails in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, 16));
            return cipher.doFinal(message, 16, message.length - 16);
        } catch (GeneralSecurityException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_DECRYPTION_FAILED.getCode());
        } catch (IllegalArgumentException e) {
            throw new CommException(e, errorSource, DeviceErrorCode.ERROR_BT_DECRYPTION_FAILED.getCode());
        }
    }
}
