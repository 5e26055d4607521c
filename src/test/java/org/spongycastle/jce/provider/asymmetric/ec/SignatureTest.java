/*
 * Checks that the SC provider maps SHA256withECDSA to this package's Signature$ecDSA256, that it
 * signs and verifies with a prime256v1 key, that a one-bit change to the message fails
 * verification, and that an RSA key is refused with the EC signer's own message.
 */
package org.spongycastle.jce.provider.asymmetric.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SignatureTest {

    @BeforeClass
    public static void addProvider() {
        // Registered once for the class; each getInstance call naming "SC" below needs it.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", "SC");
        generator.initialize(new ECGenParameterSpec("prime256v1"));
        return generator.generateKeyPair();
    }

    @Test
    public void signsAndVerifiesAndRejectsAChangedMessage() throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA", "SC");
        // Confirms which class serves the algorithm, so the test exercises this package's signer
        // and not another one.
        assertEquals(Signature.class.getName() + "$ecDSA256",
                Security.getProvider("SC").getService("Signature", "SHA256withECDSA").getClassName());
        KeyPair keys = ecKeyPair();
        byte[] message = "transfer 100 TL".getBytes(StandardCharsets.UTF_8);
        signer.initSign(keys.getPrivate());
        signer.update(message);
        byte[] signature = signer.sign();

        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA", "SC");
        verifier.initVerify(keys.getPublic());
        verifier.update(message);
        assertTrue(verifier.verify(signature));

        // Flips the low bit of the first byte, so the message differs by exactly one bit.
        message[0] ^= 1;
        // initVerify again resets the verifier before the changed message is fed in.
        verifier.initVerify(keys.getPublic());
        verifier.update(message);
        assertFalse(verifier.verify(signature));
    }

    @Test
    public void refusesAKeyThatIsNotElliptic() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // Only the key's type matters here; its size plays no part in the refusal.
        rsa.initialize(1024);
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA", "SC");
        try {
            signer.initSign(rsa.generateKeyPair().getPrivate());
            fail();
        } catch (InvalidKeyException expected) {
            // The exact text shows that the ECDSA signer itself rejected the key.
            assertEquals("can't recognise key type in ECDSA based signer", expected.getMessage());
        }
    }
}
