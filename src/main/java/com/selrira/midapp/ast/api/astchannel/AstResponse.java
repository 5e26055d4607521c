package com.selrira.midapp.ast.api.astchannel;

import java.util.List;
import java.util.Map;

/**
 * The answer to an AstRequest sent through an AstChannel.
 */
public interface AstResponse {
    /**
     * This is the HTTP status code, kept apart from getStatus, which is the transfer's own
     * outcome.
     */
    int getHttpCode();

    int getInternalError();

    byte[] getReceivedData();

    List<String> getReceivedHeader();

    Map<String, String> getReceivedHeaderMap();

    AstTransferStatus getStatus();
}
