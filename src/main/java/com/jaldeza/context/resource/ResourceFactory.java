/*
 * Creates Resource objects that carry a file name and the content-type mappings. The factory reads
 * these mappings once, from a fixed configuration file, when it is constructed.
 */
package com.jaldeza.context.resource;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.config.ContextConfigurationFactory;

import java.util.HashMap;
import java.util.Map;

public class ResourceFactory {

    private Map<String, String> mimeMappings;

    public ResourceFactory() {
        loadContentTypesFromClassPath();
    }

    public Resource create(String fileName) {
        Resource result = new Resource();

        result.setMimeMappings(mimeMappings);
        result.setFileName(fileName);

        return result;
    }

    private void loadContentTypesFromClassPath() {
        ContextConfigurationFactory contextConfigurationFactory = new ContextConfigurationFactory();
        ContextConfiguration contextConfiguration = contextConfigurationFactory.getConfiguration("cwd_engine_commons_conf.xml");

        // The values under resource.contentType are copied into a new HashMap, so this factory's
        // map is separate from the configuration object.
        mimeMappings = new HashMap<String, String>(contextConfiguration.stringPropertyValuesAt("resource.contentType"));
    }
}
