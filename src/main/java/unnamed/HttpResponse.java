/*
 * Immutable AstResponse built only from an HttpResponseBuilder: the constructor copies the status,
 * codes and body, and keeps only the non-cookie header lines. getReceivedHeaderMap reparses those
 * lines into key/value pairs on each call. equals and hashCode compare all five fields, and
 * toString shows only the body length.
 */
package unnamed;

import com.selrira.midapp.ast.api.astchannel.AstResponse;
import com.selrira.midapp.ast.api.astchannel.AstTransferStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.spongycastle.util.Arrays;

public final class HttpResponse implements AstResponse {
	private final AstTransferStatus status;
	private final int httpCode;
	private final int internalError;
	private final List<String> receivedHeader;
	private final byte[] receivedData;

	HttpResponse(HttpResponseBuilder builder) {
		status = builder.status;
		httpCode = builder.httpCode;
		internalError = builder.internalError;
		receivedHeader = new LinkedList<>();
		// Case-sensitive prefix match drops lines starting with "Cookie" or "Set-Cookie". Each
		// remaining line has every CR and LF removed, so "X: a\r\n" is stored as "X: a".
		for (String h : builder.header) {
			if (!h.startsWith("Set-Cookie") && !h.startsWith("Cookie") && !h.startsWith("Set-Cookie2")) {
				receivedHeader.add(new String(h).replaceAll("[\n\r]", ""));
			}
		}
		// Copies the body into a new array, so later writes to the builder's array do not reach
		// this response.
		receivedData = new byte[builder.receivedData.length];
		System.arraycopy(builder.receivedData, 0, receivedData, 0, builder.receivedData.length);
	}

	public final boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof HttpResponse) {
			HttpResponse resp = (HttpResponse) o;
			equal = status.equals(resp.status) && Arrays.areEqual(receivedData, resp.receivedData)
					&& receivedHeader.equals(resp.receivedHeader) && httpCode == resp.httpCode
					&& internalError == resp.internalError;
		}
		return equal;
	}

	@Override
	public final int getHttpCode() {
		return httpCode;
	}

	@Override
	public final int getInternalError() {
		return internalError;
	}

	@Override
	public final byte[] getReceivedData() {
		return receivedData;
	}

	@Override
	public final List<String> getReceivedHeader() {
		return receivedHeader;
	}

	@Override
	public final Map<String, String> getReceivedHeaderMap() {
		// Splits each line at its first colon: "Content-Type: text/html; a=b" gives key
		// "Content-Type" and value "text/html; a=b". The key is not trimmed, and a line with no
		// colon, such as a status line, is skipped.
		Map<String, String> header = new HashMap<>();
		for (String line : receivedHeader) {
			if (line.indexOf(":", 0) != -1) {
				String headKey = line.substring(0, line.indexOf(":", 0));
				String headValue = line.substring(line.indexOf(":", 0) + 1, line.length()).trim();
				// For repeated keys the last line wins, because HashMap.put replaces the earlier
				// value.
				header.put(headKey, headValue);
			}
		}
		return header;
	}

	@Override
	public final AstTransferStatus getStatus() {
		return status;
	}

	public final int hashCode() {
		// Combines the same five fields as equals with the 17/31 scheme, using a content hash for
		// the body.
		int hashCode = 17;
		hashCode = hashCode * 31 + status.hashCode();
		hashCode = hashCode * 31 + Arrays.hashCode(receivedData);
		hashCode = hashCode * 31 + receivedHeader.hashCode();
		hashCode = hashCode * 31 + httpCode;
		hashCode = hashCode * 31 + internalError;
		return hashCode;
	}

	public final String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints only the body size, e.g. "12 bytes." plus a newline, and none of its contents.
		sb.append(getReceivedData().length);
		sb.append(" bytes.\n");
		return sb.toString();
	}
}
