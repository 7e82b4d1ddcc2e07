/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the unchecked exception every client call fails with.
 */
package com.jaldeza.odata.client.api.exception;

public class ODataClientRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ODataClientRuntimeException(String message) {
        super(message);
    }

    public ODataClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
