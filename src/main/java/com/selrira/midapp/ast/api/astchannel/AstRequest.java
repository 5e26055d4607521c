package com.selrira.midapp.ast.api.astchannel;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.spongycastle.util.Arrays;

import unnamed.CommonUtils;
import unnamed.Logger;

/**
 * This class contains all the necessary information to describe the call to AST.
 * To create a AstRequest, the {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder} should be used.
 */
public class AstRequest {

    /**
     * Tag used for every log entry written by this class and its Builder.
     */
    private static final String TAG = CommonUtils.classSimpleName(AstRequest.class);

    private final String url;
    private final AstHttpMethod httpMethod;
    private final int timeout;
    private final List<String> header;
    private final byte[] sendData;

    /**
     * Makes its own copies of the URL, every header line and the send data. Later changes to the
     * builder's list or array therefore cannot reach a built request. The caller must check for
     * null first, because any null field throws here.
     */
    private AstRequest(Builder builder) {
        this.url = new String(builder.url);
        this.timeout = builder.timeout;
        this.httpMethod = builder.httpMethod;
        this.header = new LinkedList<String>();
        for (String s : builder.header) {
            this.header.add(new String(s));
        }
        this.sendData = new byte[builder.transferData.length];
        System.arraycopy(builder.transferData, 0, this.sendData, 0, builder.transferData.length);
    }

    /**
     * Returns the request's own list, not a copy. Changes to it change this request and its
     * hashCode.
     */
    public List<String> getHeader() {
        return header;
    }

    /**
     * Each header line must contain ':', otherwise substring(0, -1) throws. The name is kept as is
     * and the value is trimmed, so "Accept: text/html" maps "Accept" to "text/html". If a name
     * repeats, the later line wins.
     */
    public Map<String, String> getHeaderMap() {
        Map<String, String> header = new HashMap<String, String>();

        for (String s : this.header) {
            header.put(s.substring(0, s.indexOf((int) ':', 0)), s.substring(s.indexOf((int) ':', 0) + 1, s.length()).trim());
        }

        return header;
    }

    public AstHttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getSendData() {
        return sendData;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Compares the same five fields that hashCode combines, so equal requests hash alike. Header
     * order matters because the lists are compared element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AstRequest) {
            AstRequest other = (AstRequest) o;
            return url.equals(other.url)
                    && Arrays.areEqual(sendData, other.sendData)
                    && header.equals(other.header)
                    && (timeout == other.timeout)
                    && (httpMethod == other.httpMethod);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 17/31 combination over url, sendData contents, timeout, header and method.
        int result = 17;
        result = 31 * result + this.url.hashCode();
        result = 31 * result + Arrays.hashCode(this.sendData);
        result = 31 * result + this.timeout;
        result = 31 * result + this.header.hashCode();
        result = 31 * result + this.httpMethod.hashCode();
        return result;
    }

    /**
     * Builder for {@link com.selrira.midapp.ast.api.astchannel.AstRequest} objects.
     */
    public static class Builder {

        /**
         * Default values: an empty body, timeout 0, no headers and the GET method. An untouched
         * builder therefore passes the GET-without-data check.
         */
        private final String url;
        private byte[] transferData = new byte[0];
        private int timeout = 0;
        private List<String> header = new LinkedList<String>();
        private AstHttpMethod httpMethod = AstHttpMethod.GET;

        /**
         * Default constructor, allows to create a new {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         *
         * @param url URL of the AST integration, must be HTTPS
         */
        public Builder(String url) {
            this.url = url;
        }

        /**
         * Constructor which allows to create a new {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder} derived from another AstRequest
         *
         * @param request {@link com.selrira.midapp.ast.api.astchannel.AstRequest} used to build the new {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         */
        public Builder(AstRequest request) {
            // Rejects null before reading any getter, and logs code 100 first.
            if (request == null) {
        		Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(100).newLine();
                throw new NullPointerException("AstRequest must not be null");
            }
            // Shares the request's header list and data array instead of copying them. build()
            // copies them again, so the new request is independent.
            this.url = request.getUrl();
            this.transferData = request.getSendData();
            this.timeout = request.getTimeout();
            this.header = request.getHeader();
            this.httpMethod = request.getHttpMethod();
        }

        /**
         * Builder method which allows to build the {@link com.selrira.midapp.ast.api.astchannel.AstRequest} object
         *
         * @return {@link com.selrira.midapp.ast.api.astchannel.AstRequest} built with the {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         */
        public AstRequest build() {
            // verify url exists
            if (url == null) {
        		Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(101).newLine();
                throw new NullPointerException("URL must not be null");
            }

            // verify header exists
            if (header == null) {
        		Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(102).newLine();
            	throw new NullPointerException("header must not be null");
            }

            // verify httpMethod exists
            if (httpMethod == null) {
        		Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(103).newLine();
            	throw new NullPointerException("httpMethod must not be null");
            }

            // verify sendData exists
            if (transferData == null) {
        		Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(104).newLine();
            	throw new NullPointerException("sendData must not be null");
            }

            // create new AstRequest element
            AstRequest request = new AstRequest(this);

            // verify url is https
            try {
                // Only the protocol is checked, and the comparison is case-sensitive: "https"
                // passes, "http" fails with code 105. Text that java.net.URL cannot parse fails
                // with code 106.
                URL url = new URL(request.getUrl());
                if (!url.getProtocol().equals("https")) {
                    Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(105).newLine();
                    throw new InvalidParameterException("URL protocol must be https");
                }
            } catch (MalformedURLException e) {
                Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(106).newLine();
                throw new InvalidParameterException("Malformed URL");
            }

            // verify no cookie in headerfield
            for (String string : request.getHeader()) {
                // if contains cookie
                if (string.startsWith("Set-Cookie") || string.startsWith("Cookie") || string.startsWith("Set-Cookie2")) {
                    Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(107).newLine();
                    throw new InvalidParameterException("No cookie header allowed");
                }
            }

            // verify sendData empty if GET
            if (request.httpMethod == AstHttpMethod.GET &&
                    !(request.getSendData().length == 0)) {
                Logger.LOG.beginThreadBlock(AstRequest.TAG).appendCode(108).newLine();
                throw new InvalidParameterException("GET does not allow to post data");
            }

            return request;
        }

        /**
         * Sets a header field to the {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         *
         * @param header {@link java.util.List} of header fields for the next {@link com.selrira.midapp.ast.api.astchannel.AstRequest}
         * @return the builder itself
         */
        public Builder header(List<String> header) {
            // The list is stored as given. null is accepted here and rejected later by build()
            // with code 102.
            this.header = header;
            return this;
        }

        /**
         * Sets a header field to the {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         *
         * @param header {@link java.util.Map} of header fields for the next {@link com.selrira.midapp.ast.api.astchannel.AstRequest}
         * @return the builder itself
         */
        public Builder headerMap(Map<String, String> header) {
            // A null map clears the headers, which build() then rejects. Each entry becomes "key:
            // value", the format getHeaderMap parses back. The order follows the map's iteration
            // order.
            if (header == null) {
                this.header = null;
            } else {
                this.header = new LinkedList<String>();
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    this.header.add(entry.getKey() + ": " + entry.getValue());
                }
            }
            return this;
        }

        /**
         * Sets the http method to the {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         *
         * @param httpMethod the http method of the request
         * @return the builder itself
         */
        public Builder httpMethod(AstHttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        /**
         * Sets a timeout to the {@link com.selrira.midapp.ast.api.astchannel.AstRequest.Builder}
         *
         * @param timeout Timeout of the request
         * @return the builder itself
         */
        public Builder timeout(int timeout) {
            // No range is enforced; any int, including 0 and negatives, is stored.
            this.timeout = timeout;
            return this;
        }

        /**
         * Sets the data which should be send with the {@link com.selrira.midapp.ast.api.astchannel.AstRequest}
         *
         * @param sendData Raw data which should be sent with the next {@link com.selrira.midapp.ast.api.astchannel.AstRequest}
         * @return the builder itself
         */
        public Builder transferData(byte[] sendData) {
            // Stored as given. null passes here and is rejected by build() with code 104.
            this.transferData = sendData;
            return this;
        }
    }
}
