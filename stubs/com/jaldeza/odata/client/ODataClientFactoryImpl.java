/*
 * Stand-in for the maker's OData client library (com.jaldeza.odata.client, not served by any registry),
 * written from its callers in odata.client (ODataContextEngineProxy): the client factory.
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.ODataClient;
import com.jaldeza.odata.client.api.ODataClientFactory;

public class ODataClientFactoryImpl implements ODataClientFactory {

    @Override
    public ODataClient create(ODataV4ClientComponentsProvider componentsProvider) {
        return new ODataV4Client(componentsProvider);
    }
}
