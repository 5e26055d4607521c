/*
 * Package-private builder for HttpResponse. It starts from a successful default (OK, 200, empty
 * body, no headers, internal error -1), and its chainable setters overwrite single fields. build
 * checks that the reference fields are non-null and that status and httpCode agree before
 * returning the response.
 */
package unnamed;

import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;

import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.List;

final class HttpResponseBuilder {
    AstTransferStatus status;
    byte[] receivedData;
    List<String> header;
    int httpCode;
    int internalError;

    /**
     * The defaults already satisfy the OK/200 pairing rule checked in build, so build() with no
     * setter calls succeeds.
     */
    HttpResponseBuilder() {
        status = AstTransferStatus.OK;
        receivedData = new byte[0];
        header = new LinkedList<>();
        httpCode = 200;
        internalError = -1;
    }

    /**
     * No range check here; any int is accepted, and only the pairing with status is checked later
     * in build.
     */
    final HttpResponseBuilder setHttpCode(int currentHttpCode) {
        httpCode = currentHttpCode;
        return this;
    }

    final HttpResponseBuilder setStatus(AstTransferStatus newStatus) {
        status = newStatus;
        return this;
    }

    final HttpResponseBuilder setHeader(List<String> newHeader) {
        header = newHeader;
        return this;
    }

    final HttpResponseBuilder setReceivedData(byte[] data) {
        receivedData = data;
        return this;
    }

    final HttpResponse build() {
        // All three reference fields must be set, because HttpResponse reads them without checks.
        if (receivedData == null) {
            throw new NullPointerException("receivedData must not be null");
        } else if (header == null) {
            throw new NullPointerException("header must not be null");
        } else if (status == null) {
            throw new NullPointerException("status must not be null");
        }
        // The constructor runs before the pairing check. A null element in the header list throws
        // NullPointerException there, and an object built here is dropped if the check below
        // fails.
        HttpResponse httpResponse2 = new HttpResponse(this);
        // status OK and http code 200 must occur together
        if (status == AstTransferStatus.OK && httpCode != 200
            || status != AstTransferStatus.OK && httpCode == 200) {
            // Status OK with httpCode 404, or a non-OK status with 200, both throw; a non-OK
            // status with 500 passes.
            throw new InvalidParameterException("httpCode 200 is only allowed for status OK");
        }
        return httpResponse2;
    }

    /**
     * Can be called before or after the other setters; only its value at build time counts.
     */
    final HttpResponseBuilder setInternalError(int newInternalError) {
        internalError = newInternalError;
        return this;
    }
}
