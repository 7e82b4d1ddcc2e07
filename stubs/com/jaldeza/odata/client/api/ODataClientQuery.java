/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the query marker.
 */
package com.jaldeza.odata.client.api;

public interface ODataClientQuery {
}
