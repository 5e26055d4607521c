/*
 * Wraps a signature made elsewhere into PKCS#7 signed data and does no signing itself. sign
 * re-parses the certificate from its encoding into a SpongyCastle structure, takes its issuer and
 * serial number as the signer's identity, and returns the encoded ContentInfo. Encoding and parse
 * failures become a CommException with the transaction-signature error code.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.X509CertificateStructure;

/**
 * Wraps a signature made over a text into PKCS#7 signed data: the text (UTF-8) as content, the
 * signer's certificate, and one signer without signed attributes, so the signature is the
 * SHA256withRSA signature of the text itself.
 */
public class Pkcs7Signer {

    public byte[] sign(String text, X509Certificate certificate, byte[] signature) throws CommException {
        try {
            // The certificate goes through its encoded bytes so that its issuer name and serial
            // number come out as ASN.1 objects that IssuerAndSerialNumber and the certificate set
            // accept.
            X509CertificateStructure certificateStructure =
                    X509CertificateStructure.getInstance(ASN1Object.fromByteArray(certificate.getEncoded()));
            // The same SHA-256 identifier goes into both the signer info and the SignedData digest
            // set, so the two agree.
            AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, new DERNull());
            // Both attribute sets are null, so the given signature bytes go in as the signer's
            // signature unchanged.
            SignerInfo signerInfo = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(certificateStructure.getIssuer(),
                            certificateStructure.getSerialNumber().getValue())),
                    digestAlgorithm,
                    null,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
                    new DEROctetString(signature),
                    null);
            // The text is embedded as the content, so the result is not detached; CRLs are null
            // and the certificate set holds only the signer's certificate.
            SignedData signedData = new SignedData(
                    new DERSet(digestAlgorithm),
                    new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(text.getBytes("UTF-8"))),
                    new DERSet(certificateStructure),
                    null,
                    new DERSet(signerInfo));
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded();
        } catch (CertificateEncodingException e) {
            throw new CommException(e, ErrorSource.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_SIGNATURE_FAILED_TRANSACTION_RESPONSE.getCode());
        } catch (IOException e) {
            // IOException covers a certificate encoding that fails to parse and, as
            // UnsupportedEncodingException, the UTF-8 conversion.
            throw new CommException(e, ErrorSource.VIRTUAL_DEVICE, DeviceErrorCode.ERROR_SIGNATURE_FAILED_TRANSACTION_RESPONSE.getCode());
        }
    }
}
