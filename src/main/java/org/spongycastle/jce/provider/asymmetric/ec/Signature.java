/*
 * Implements JCA signature engines for elliptic-curve keys. Each engine pairs a message digest, a
 * low-level DSA-style signer and an encoder that turns the signer's two integers (r, s) into
 * signature bytes and back. The constructor hands those three parts to DSABase. The init methods
 * turn a JCA key into an AsymmetricKeyParameter, reset the shared digest and set the signer to
 * sign or verify. Each public nested subclass fixes one mix of digest, signer (ECDSA or ECNR) and
 * encoder (DER or fixed-width concatenation) behind a public no-argument constructor.
 */
package org.spongycastle.jce.provider.asymmetric.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.NullDigest;
import org.spongycastle.crypto.digests.RIPEMD160Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA224Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SHA384Digest;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.signers.ECNRSigner;
import org.spongycastle.jce.interfaces.ECKey;
import org.spongycastle.jce.provider.DSABase;
import org.spongycastle.jce.provider.DSAEncoder;
import org.spongycastle.jce.provider.JDKKeyFactory;

public class Signature
    extends DSABase
{
    /**
     * Package-private, so code outside this package reaches it only through the nested subclasses,
     * each of which fixes all three parts.
     */
    Signature(
        Digest digest,
        DSA  signer,
        DSAEncoder encoder)
    {
        super(digest, signer, encoder);
    }

    @Override
    protected void engineInitSign(
        PrivateKey privateKey,
        SecureRandom random)
        throws InvalidKeyException
    {
        // Any private key that does not implement ECKey is refused before conversion; ECUtil then
        // builds the parameter the signer needs from an accepted key.
        if (!(privateKey instanceof ECKey))
            {
                throw new InvalidKeyException("can't recognise key type in ECDSA based signer");
            }

        AsymmetricKeyParameter kparam = ECUtil.generatePrivateKeyParameter(privateKey);
        // The reset drops bytes hashed before this init, so a new signature covers only data
        // supplied after this call.
        digest.reset();

        // A caller-supplied SecureRandom is wrapped with the key in ParametersWithRandom so the
        // signer draws its per-signature randomness from it; with null only the bare key parameter
        // is passed.
        if (random != null)
            {
                signer.init(true, new ParametersWithRandom(kparam, random));
            }
        else
            {
                signer.init(true, kparam);
            }
    }

    @Override
    protected void engineInitVerify(
        PublicKey publicKey)
        throws InvalidKeyException
    {
        AsymmetricKeyParameter kparam;
        // A JCA ECPublicKey converts directly; any other key type is re-read from its encoded
        // form, so an EC key from another provider can still be used.
        if (publicKey instanceof ECPublicKey)
            {
                kparam = ECUtil.generatePublicKeyParameter(publicKey);
            }
        else
            {
                try
                    {
                        // If the encoded bytes do not parse to an ECPublicKey, the
                        // InvalidKeyException thrown inside this try is itself caught below and
                        // replaced by one with the same message, so every failed path gives the
                        // caller the same error.
                        byte[] bytes = publicKey.getEncoded();

                        publicKey = JDKKeyFactory.createPublicKeyFromDERStream(bytes);

                        if (!(publicKey instanceof ECPublicKey))
                            {
                                throw new InvalidKeyException("can't recognise key type in ECDSA based signer");
                            }

                        kparam = ECUtil.generatePublicKeyParameter(publicKey);
                    }
                catch (Exception e)
                    {
                        throw new InvalidKeyException("can't recognise key type in ECDSA based signer");
                    }
            }

        // As in signing, the digest is cleared and the signer is put in verify mode (false) with
        // the public key parameter.
        digest.reset();
        signer.init(false, kparam);
    }

    /**
     * Encodes a signature in DER form as SEQUENCE { INTEGER r, INTEGER s }.
     */
    static class StdDSAEncoder
        implements DSAEncoder
    {
        private StdDSAEncoder()
        {
        }

        @Override
        public final byte[] encode(
            BigInteger r,
            BigInteger s) throws IOException {
            ASN1EncodableVector v = new ASN1EncodableVector();

            v.add(new DERInteger(r));
            v.add(new DERInteger(s));

            return new DERSequence(v).getEncoded("DER");
        }

        @Override
        public final BigInteger[] decode(byte[] encoding) throws IOException
        {
            // A non-SEQUENCE input, or first two items that are not INTEGERs, ends in a
            // ClassCastException; items after the second are never read.
            ASN1Sequence s = (ASN1Sequence)ASN1Object.fromByteArray(encoding);

            BigInteger[] sig = new BigInteger[2];

            sig[0] = ((DERInteger)s.getObjectAt(0)).getValue();
            sig[1] = ((DERInteger)s.getObjectAt(1)).getValue();
            
            return sig;
        }
    }
    
    /**
     * Encodes a signature as r followed by s, each left-padded with zero bytes to the same width,
     * with no ASN.1 wrapping.
     */
    static class CVCDSAEncoder
        implements DSAEncoder
    {
        private CVCDSAEncoder()
        {
        }

        /**
         * BigInteger.toByteArray adds a 0x00 sign byte when the top bit of a positive value is
         * set; that byte is dropped so only magnitude bytes remain. Example: 0x80FF gives 00 80
         * FF, returned as 80 FF.
         */
        private static byte[] stripLeadingZero(
            BigInteger value)
        {
            byte[] bytes = value.toByteArray();
            
            if (bytes[0] == 0)
            {
                byte[] tmp = new byte[bytes.length - 1];
                
                System.arraycopy(bytes, 1, tmp, 0, tmp.length);

                return tmp;
            }
            else
            {
                return bytes;
            }
        }

        @Override
        public final byte[] encode(
            BigInteger r,
            BigInteger s)
        {
            byte[] bytes1 = stripLeadingZero(r);
            byte[] bytes2 = stripLeadingZero(s);
            byte[] ret;
            // The output is twice the longer magnitude, so both halves have the same width.
            if (bytes1.length > bytes2.length)
            {
                ret = new byte[bytes1.length << 1];
            }  
            else
            {
                ret = new byte[bytes2.length << 1];
            }
            // Each value is copied right-aligned in its half, leaving zero bytes in front.
            // Example: a 2-byte r and a 3-byte s give a 6-byte array, with r at offsets 1-2 and s
            // at 3-5.
            System.arraycopy(bytes1, 0, ret, ret.length/2 - bytes1.length, bytes1.length);
            System.arraycopy(bytes2, 0, ret, ret.length - bytes2.length, bytes2.length);            

            return ret;
        }

        @Override
        public final BigInteger[] decode(byte[] encoding) 
        {
            BigInteger[] ret = new BigInteger[2];
            // The input is split into two equal halves, read as r and then s.
            byte[] bytes1 = new byte[encoding.length/2];
            byte[] bytes2 = new byte[encoding.length/2];
            System.arraycopy(encoding, 0, bytes1, 0, bytes1.length);
            System.arraycopy(encoding, bytes1.length, bytes2, 0, bytes2.length);
            // Signum 1 reads each half as an unsigned magnitude, which undoes the sign-byte
            // stripping in encode; leading zero padding adds nothing to the value.
            ret[0] = new BigInteger(1, bytes1);
            ret[1] = new BigInteger(1, bytes2);
            return ret;
        }
    }    

    /**
     * ECDSA over SHA-224 with DER encoding; the classes below follow the same pattern and differ
     * only in digest, signer or encoder.
     */
    public static class ecDSA224
            extends Signature
    {
        public ecDSA224()
        {
            super(new SHA224Digest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }
    public static class ecDSA256
            extends Signature
    {
        public ecDSA256()
        {
            super(new SHA256Digest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }
    public static class ecDSA384
            extends Signature
    {
        public ecDSA384()
        {
            super(new SHA384Digest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }
    public static class ecDSA512
            extends Signature
    {
        public ecDSA512()
        {
            super(new SHA512Digest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }
    public static class ecDSARipeMD160
            extends Signature
    {
        public ecDSARipeMD160()
        {
            super(new RIPEMD160Digest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }
    /**
     * ECDSA with SHA-1 and DER encoding.
     */
    public static class ecDSA
            extends Signature
    {
        public ecDSA()
        {
            super(new SHA1Digest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }
    public static class ecDSAnone
            extends Signature
    {
        /**
         * NullDigest passes the input through unhashed, so callers supply a hash they have already
         * computed.
         */
        public ecDSAnone()
        {
            super(new NullDigest(), new ECDSASigner(), new StdDSAEncoder());
        }
    }

    /**
     * ECNRSigner takes the place of ECDSA here and in the four classes that follow, with the same
     * DER encoding.
     */
    public static class ecNR
            extends Signature
    {
        public ecNR()
        {
            super(new SHA1Digest(), new ECNRSigner(), new StdDSAEncoder());
        }
    }
    public static class ecNR224
            extends Signature
    {
        public ecNR224()
        {
            super(new SHA224Digest(), new ECNRSigner(), new StdDSAEncoder());
        }
    }
    public static class ecNR256
            extends Signature
    {
        public ecNR256()
        {
            super(new SHA256Digest(), new ECNRSigner(), new StdDSAEncoder());
        }
    }
    public static class ecNR384
            extends Signature
    {
        public ecNR384()
        {
            super(new SHA384Digest(), new ECNRSigner(), new StdDSAEncoder());
        }
    }
    public static class ecNR512
            extends Signature
    {
        public ecNR512()
        {
            super(new SHA512Digest(), new ECNRSigner(), new StdDSAEncoder());
        }
    }


    /**
     * This class and the two after it use the concatenating CVCDSAEncoder instead of DER.
     */
    public static class ecCVCDSA
            extends Signature
    {
        public ecCVCDSA()
        {
            super(new SHA1Digest(), new ECDSASigner(), new CVCDSAEncoder());
        }
    }
    public static class ecCVCDSA224
            extends Signature
    {
        public ecCVCDSA224()
        {
            super(new SHA224Digest(), new ECDSASigner(), new CVCDSAEncoder());
        }
    }
    public static class ecCVCDSA256
            extends Signature
    {
        public ecCVCDSA256()
        {
            super(new SHA256Digest(), new ECDSASigner(), new CVCDSAEncoder());
        }
    }
}
