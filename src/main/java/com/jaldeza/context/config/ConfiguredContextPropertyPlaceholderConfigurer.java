/*
 * Placeholder configurer whose values come from a ContextConfiguration rather than from the
 * properties Spring passes in. processProperties flattens the configuration's whole tree with
 * getAllPropertyValues and hands the result to the parent class, which post-processes it before
 * placeholders are resolved. The configuration can be injected through the setter; otherwise it is
 * looked up in the bean factory and kept.
 */
package com.jaldeza.context.config;

import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class ConfiguredContextPropertyPlaceholderConfigurer extends ContextPropertyPlaceholderConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(ConfiguredContextPropertyPlaceholderConfigurer.class);

    private ContextConfiguration contextConfiguration;

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties properties) {
        // Only the configuration's values are passed on to the parent.
        Properties contextProperties = new Properties();
        // The bean lookup happens on the first call only; later calls reuse the stored
        // configuration.
        if (contextConfiguration == null) {
            ContextConfiguration contextConfigurationBean = beanFactory.getBean(ContextConfiguration.class);
            if (contextConfigurationBean == null) {
                throw new IllegalStateException("Context configuration has not been set, please make sure the spring " +
                        "bean has been configured in the application context");
            }
            contextConfiguration = contextConfigurationBean;
        }
        LOG.debug("Processing properties from context configuration");
        for (Map.Entry<String, Object> entry : contextConfiguration.getAllPropertyValues().entrySet()) {
            LOG.trace("Setting property {} = {}", entry.getKey(), entry.getValue());
            contextProperties.put(entry.getKey(), entry.getValue());
        }
        super.processProperties(beanFactory, contextProperties);
    }

    public void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    public ContextConfiguration getContextConfiguration() {
        return contextConfiguration;
    }
}
