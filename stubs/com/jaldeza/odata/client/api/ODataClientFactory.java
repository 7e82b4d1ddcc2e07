/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the client factory interface.
 */
package com.jaldeza.odata.client.api;

import com.jaldeza.odata.client.ODataV4ClientComponentsProvider;

public interface ODataClientFactory {

    ODataClient create(ODataV4ClientComponentsProvider componentsProvider);
}
