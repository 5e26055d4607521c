/*
 * Parses an XML settings document, given as bytes, into five certificate or bundle strings and two
 * URLs. The constructor runs a pull parser over the bytes, and readSdk walks the children of the
 * root sdk element. Known text elements are read through readTextElement, a nested settings block
 * supplies url and urlSecure, and any other element is logged and discarded through skip. Elements
 * missing from the document leave their fields null. The certificate getters, equals, hashCode and
 * toString all dereference those fields. getPublicKey decodes the base64 ASM certificate to get
 * its encoded public key.
 */
package unnamed;

import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SdkSettings {

    /**
     * These strings are set only from element text. They are null when the element is absent and
     * "" when it is empty.
     */
    private String ssmsSSLBundle;
    private String certificateSsmsCa;
    private String certificateSsmsCaAsm;
    private String certificateSsmsCaCv;
    private String certificateSsmsCaAsmCv;

    /**
     * Invalid URL text makes new URL throw MalformedURLException, an IOException, which aborts the
     * constructor.
     */
    private URL mUrl;
    private URL urlSecure;

    private String logTag = CommonUtils.objectSimpleName(this);

    public SdkSettings(byte[] rawXml) throws IOException, XmlPullParserException {
        InputStream in = new ByteArrayInputStream(rawXml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are compared exactly as written,
            // including any prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            // nextTag moves to the root's start tag, skipping whitespace. Anything other than a
            // tag there throws.
            parser.nextTag();
            readSdk(parser);
        } finally {
            // The byte stream is closed even when parsing throws.
            in.close();
        }
    }

    /**
     * Precondition: the parser must be on the start tag of tag. It ends on the matching end tag,
     * so the caller's next() moves past the element. An element with no text returns "". A child
     * element inside makes the final require throw.
     */
    private static String readTextElement(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    private void readSdk(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "sdk");
        // Each branch leaves the parser on the end tag of the child it handled. The next END_TAG
        // seen at this level is therefore the one closing sdk. Text and other events are passed
        // over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("ssmsSSLBundle".equals(name)) {
                ssmsSSLBundle = readTextElement(parser, "ssmsSSLBundle");
            } else if ("certificateSsmsCa".equals(name)) {
                certificateSsmsCa = readTextElement(parser, "certificateSsmsCa");
            } else if ("certificateSsmsCaAsm".equals(name)) {
                certificateSsmsCaAsm = readTextElement(parser, "certificateSsmsCaAsm");
            } else if ("certificateSsmsCaCv".equals(name)) {
                certificateSsmsCaCv = readTextElement(parser, "certificateSsmsCaCv");
            } else if ("certificateSsmsCaAsmCv".equals(name)) {
                certificateSsmsCaAsmCv = readTextElement(parser, "certificateSsmsCaAsmCv");
            } else if ("settings".equals(name)) {
                parser.require(XmlPullParser.START_TAG, null, "settings");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String sname = parser.getName();
                    if ("url".equals(sname)) {
                        // If an element repeats, the later value overwrites the earlier one.
                        mUrl = new URL(readTextElement(parser, "url"));
                    } else if ("urlSecure".equals(sname)) {
                        urlSecure = new URL(readTextElement(parser, "urlSecure"));
                    } else {
                        // Unknown names inside settings are logged with code 675, and their whole
                        // subtree is discarded.
                        Logger.LOG.beginThreadBlock(logTag)
                                .appendCode(675)
                                .appendText(sname)
                                .newLine();
                        skip(parser);
                    }
                }
                // The parser now sits on the settings end tag, and the outer loop continues with
                // the next sibling.
                parser.require(XmlPullParser.END_TAG, null, "settings");
            } else {
                // Unknown top-level names are logged with code 676 and skipped with their
                // contents.
                Logger.LOG.beginThreadBlock(logTag)
                        .appendCode(676)
                        .appendText(name)
                        .newLine();
                skip(parser);
            }
        }
    }

    /**
     * skip counts nesting depth so nested elements are consumed whole, and it stops on the
     * matching end tag. For <a><b/></a>: <b> raises depth to 2, </b> lowers it to 1, and </a>
     * lowers it to 0.
     */
    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            default:
                break;
            }
        }
    }

    public final URL getUrl() {
        return mUrl;
    }

    public final URL getUrlSecure() {
        return urlSecure;
    }

    public final String getCertificateSsmsCa() {
        // Each certificate getter returns a new String with the same text. It throws
        // NullPointerException when the element was absent.
        return new String(certificateSsmsCa);
    }

    public final String getCertificateSsmsCaAsm() {
        return new String(certificateSsmsCaAsm);
    }

    public final String getCertificateSsmsCaCv() {
        return new String(certificateSsmsCaCv);
    }
    
    public final String getCertificateSsmsCaAsmCv() {
        return new String(certificateSsmsCaAsmCv);
    }

    /**
     * The encoded public key of the ASM certificate (certificateSsmsCaAsm), or null when that
     * certificate cannot be read.
     */
    public final byte[] getPublicKey() {
        try {
            // Base64 DEFAULT decoding accepts line breaks. Malformed base64 throws
            // IllegalArgumentException, which is handled the same way as a certificate parse
            // failure.
            return CryptoUtils.parseCertificate(Base64.decode(certificateSsmsCaAsm, Base64.DEFAULT)).getPublicKey().getEncoded();
        } catch (CertificateException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof SdkSettings) {
            SdkSettings v = (SdkSettings) o;
            // The comparison goes field by field. A field that is null in this object throws
            // NullPointerException instead of comparing.
            return certificateSsmsCa.equals(v.certificateSsmsCa)
                && certificateSsmsCaAsm.equals(v.certificateSsmsCaAsm)
                && certificateSsmsCaAsmCv.equals(v.certificateSsmsCaAsmCv)
                && certificateSsmsCaCv.equals(v.certificateSsmsCaCv)
                && ssmsSSLBundle.equals(v.ssmsSSLBundle)
                && mUrl.equals(v.mUrl)
                && urlSecure.equals(v.urlSecure);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the same seven fields as equals with the usual 31 multiplier, so equal settings
        // get equal hashes.
        int result = 17;
        result = 31 * result + this.certificateSsmsCa.hashCode();
        result = 31 * result + this.certificateSsmsCaAsm.hashCode();
        result = 31 * result + this.certificateSsmsCaAsmCv.hashCode();
        result = 31 * result + this.certificateSsmsCaCv.hashCode();
        result = 31 * result + this.ssmsSSLBundle.hashCode();
        result = 31 * result + this.mUrl.hashCode();
        result = 31 * result + this.urlSecure.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("<mUrl> = "); sb.append(mUrl);
        sb.append("\n<urlSecure> = "); sb.append(urlSecure);
        // Each string is cut to its first 16 characters plus "...". A string shorter than 16
        // characters makes substring throw. The URLs are printed in full.
        sb.append("\n<ssmsSSLBundle> = "); sb.append(ssmsSSLBundle.substring(0, 16)); sb.append("...");
        sb.append("\n<certificateSsmsCa> = "); sb.append(certificateSsmsCa.substring(0, 16)); sb.append("...");
        sb.append("\n<certificateSsmsCaAsm> = "); sb.append(certificateSsmsCaAsm.substring(0, 16)); sb.append("...");
        sb.append("\n<certificateSsmsCaCv> = "); sb.append(certificateSsmsCaCv.substring(0, 16)); sb.append("...");
        sb.append("\n<certificateSsmsCaAsmCv> = "); sb.append(certificateSsmsCaAsmCv.substring(0, 16)); sb.append("...");
        return sb.toString();
    }
}
