package com.selrira.midapp.ast.api.astchannel;

/**
 * the possibles results of an AST transfer
 */
public enum AstTransferStatus {
    /**
     * Result values reported for an AST transfer.
     */
    OK,                 // the request was successful
    HTTP_STATUS,        // something was wrong with the http status code
    SSL_ERROR,          // something went wrong during the ssl initialisation
    INTERNAL_ERROR,     // errors that should never happen
    CONN_FAILED,        // when any other connection error occured
    CONN_TIMEOUT,       // when connection timeout occured
    /**
     * No meaning is given for this value or for CONN_ABORTED below.
     */
    CONN_CLOSED,
    CONN_ABORTED,
    /**
     * Used when a request is sent from a thread that is not allowed to send it.
     */
    WRONG_THREAD,       // when requests are sent by wrong thread
    INVALID_PARAMETER   // when invalid parameter are used
}
