package com.selrira.midapp.ast.api.astchannel;

/**
 * A channel to the AST integration, returned by AstSdk.getAstChannel.
 */
public interface AstChannel {
    /**
     * Sends the request and returns the server's answer.
     */
    AstResponse transfer(AstRequest astRequest);

    /**
     * Closes the channel's connection.
     */
    AstTransferStatus closeConnection();

    /**
     * Cancels a transfer that is running.
     */
    void cancelTransfer();
}
