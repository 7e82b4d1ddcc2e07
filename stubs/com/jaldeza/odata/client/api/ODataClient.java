/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the client interface.
 */
package com.jaldeza.odata.client.api;

import java.util.List;
import java.util.Map;

public interface ODataClient {

    /**
     * Whether entity keys and function parameters are URL-encoded by the client (false: the caller encodes them).
     */
    void encodeURL(boolean encodeURL);

    /**
     * Reads one entity, or the result of a function import.
     *
     * @param requestProperties request headers, such as the access token
     */
    Object getEntity(Map<String, String> requestProperties, ODataClientQuery query);

    /**
     * Reads a whole entity set.
     */
    List<?> getEntities(Map<String, String> requestProperties, ODataClientQuery query);
}
