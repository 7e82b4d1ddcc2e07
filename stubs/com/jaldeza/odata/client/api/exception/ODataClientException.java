/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the checked client exception; an I/O failure is its cause.
 */
package com.jaldeza.odata.client.api.exception;

public class ODataClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public ODataClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
