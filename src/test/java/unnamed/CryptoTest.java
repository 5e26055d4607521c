/*
 * Round-trip tests of the crypto helpers, each checked against an independent reader. An
 * RSA-wrapped session key is set into two SsmsCryptoGuard instances, so the SSMS side decrypts
 * what the device side encoded. A PKCS#10 request is verified with its own key pair. A PKCS#7 blob
 * from Pkcs7Signer is taken apart with the ASN.1 classes and its signature checked by a plain JCA
 * Signature.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.x509.X509V3CertificateGenerator;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    /**
     * The device wraps a fresh session key for the SSMS, as in the device hello; once the SSMS has
     * unwrapped it, both read each other's encrypted packets.
     */
    @Test
    public void wrappedSessionKeyEncryptsTheDeviceSession() throws Exception {
        KeyPair asm = CryptoUtils.generateKeyPair();
        byte[] sessionKey = new byte[32];
        new java.security.SecureRandom().nextBytes(sessionKey);
        byte[] wrapped = CryptoUtils.encrypt(asm.getPublic(), sessionKey);
        // PKCS#1 RSA output is as long as the modulus, so 256 bytes means
        // CryptoUtils.generateKeyPair gives 2048-bit keys.
        assertEquals(256, wrapped.length);

        // The SSMS side is played by a JCA cipher, so this padding has to match what
        // CryptoUtils.encrypt used or the unwrap below fails.
        Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        unwrap.init(Cipher.DECRYPT_MODE, asm.getPrivate());
        SsmsCryptoGuard device = new SsmsCryptoGuard(Endpoint.DEVICE.getKey(), CryptoUtils.PROVIDER);
        device.setSessionKey(sessionKey);
        SsmsCryptoGuard ssms = new SsmsCryptoGuard(Endpoint.SSMS.getKey(), CryptoUtils.PROVIDER);
        // The SSMS guard carries its own endpoint key and is given the device's key as MAC key,
        // pairing it with the sender.
        ssms.setMacKey(Endpoint.DEVICE.getKey());
        ssms.setSessionKey(unwrap.doFinal(wrapped));

        byte[] checksum = "client checksum".getBytes(StandardCharsets.US_ASCII);
        Packet signature = AbstractSessionProtocol.buildRequest(MessageType.DEVICE_SIGNATURE);
        signature.setSource(Endpoint.DEVICE);
        signature.setDestination(Endpoint.SSMS);
        signature.addParameter(TlvTag.CLIENT_CHECKSUM, checksum);
        byte[] message = ProtocolCodec.encodeMessage(signature, () -> device);
        // ISO-8859-1 maps each byte to one char, so the search covers every byte and shows the
        // checksum is not sent in clear.
        assertTrue(new String(message, StandardCharsets.ISO_8859_1).indexOf("client checksum") < 0);

        Packet received = ProtocolCodec.parseMessage(message, () -> ssms);
        assertTrue(received.isFlag());
        assertArrayEquals(checksum, TlvCodec.getByteArray(TlvTag.CLIENT_CHECKSUM, received.getParameters().iterator()));
    }

    @Test
    public void certificateRequestCarriesThePublicKey() throws Exception {
        KeyPair keyPair = CryptoUtils.generateKeyPair();
        PKCS10CertificationRequest request =
                new PKCS10CertificationRequest(CryptoUtils.createCertificateRequest(keyPair, "alice"));
        assertTrue(request.verify(keyPair.getPublic(), null));
        assertEquals(keyPair.getPublic(), request.getPublicKey(null));
        assertEquals("CN=alice", request.getCertificationRequestInfo().getSubject().toString());
    }

    @Test
    public void pkcs7SignatureVerifiesWithTheSignersCertificate() throws Exception {
        KeyPair keyPair = CryptoUtils.generateKeyPair();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.TEN);
        generator.setIssuerDN(new X500Principal("CN=Test CA"));
        generator.setSubjectDN(new X500Principal("CN=alice"));
        // The validity runs from one minute (60000 ms) before now to one hour (3600000 ms) after,
        // so the certificate is current while the test runs.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // The certificate is signed with the subject's own private key, so the test needs no CA
        // key.
        X509Certificate certificate = generator.generate(keyPair.getPrivate());
        String text = "Pay 100 TL to IBAN TR00 0000";

        // Pkcs7Signer gets the text, the certificate and a signature already made by
        // CryptoUtils.sign over the text's UTF-8 bytes.
        byte[] pkcs7 = new Pkcs7Signer().sign(text, certificate,
                CryptoUtils.sign(keyPair.getPrivate(), text.getBytes(StandardCharsets.UTF_8)));

        // The blob is parsed as a ContentInfo whose content is the SignedData.
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(pkcs7)).getContent());
        byte[] content = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
        // The first embedded certificate is re-encoded and parsed back to an X509Certificate,
        // whose key then checks the signature.
        X509Certificate signer = CryptoUtils.parseCertificate(
                X509CertificateStructure.getInstance(signedData.getCertificates().getObjectAt(0)).getEncoded());
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(signer.getPublicKey());
        verifier.update(content);
        // The SignerInfo's encrypted digest must verify as a SHA256withRSA signature over the
        // encapsulated content, which holds only if CryptoUtils.sign signs with that algorithm
        // over the same bytes.
        assertTrue(verifier.verify(signerInfo.getEncryptedDigest().getOctets()));
        assertEquals(text, new String(content, StandardCharsets.UTF_8));
    }
}
