package com.selrira.midapp.ast.api.astchannel;

/**
 * The HTTP method of an AstRequest.
 */
public enum AstHttpMethod {
    /**
     * These are the only two methods an AstRequest can carry.
     */
    GET,
    POST
}
