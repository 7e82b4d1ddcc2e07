package com.jaldeza.context.config;

import java.util.Collection;
import java.util.Map;

/**
 * Configuration of the context engine.
 *
 */
public interface ContextConfiguration {

    /**
     * Returns all the property values of the current (child) configuration, i.e. all 'leaf' properties.
     */
    Map<String, Object> getPropertyValues();

    /**
     * Returns all the property values of this configuration and all its child configurations.
     */
    Map<String, Object> getAllPropertyValues();

    /**
     * Returns the configurations of this configuration, i.e. all 'branch' nodes.
     */
    Collection<ContextConfiguration> getConfigurations();

    /**
     * Returns the <tt>String</tt> representation of a specified property
     * in the configuration. The property name can potentially
     * represent a composite name (e.g. start.url), with the correct
     * composite result when found.
     *
     * @param propertyName is the property to retrieve the value for
     */
    String getString(String propertyName);

    /**
     * Returns the <tt>int</tt> value of a specified property in the
     * configuration. This throws an exception if the
     * value cannot be translated into an <tt>int</tt> and no default is
     * found. You should not use this method to check for the existence of
     * a property by returning a -1 value, as this can lead to problems in the
     * configuration should the default value be altered in time.
     *
     * @param propertyName is the property to retrieve the value for
     */
    int getInt(String propertyName);

    /**
     * Returns the boolean value from the configuration node
     * represented.
     *
     * @param propertyName of name the Path to a composite name
     * @return the value as a boolean
     */
    boolean is(String propertyName);

    /**
     * Returns the values at the specified node in the configuration for the specified property name. For example
     * if a configuration looks like this:
     * <pre>
     * &lt;xml&gt;
     * &lt;proxy&gt;
     *   &lt;host&gt;proxy.example&lt;/host&gt;
     *   &lt;port&gt;1234&lt;/port&gt;
     * &lt;/proxy&gt;
     * &lt;/xml&gt;
     * </pre>
     * <p>Calling {@code contextConfiguration.propertyValuesAt("proxy") } will return a map with the "host" and "port" values</p>
     *
     * @param configPropertyName is the property name for the sub configuration
     * @return a Map with the property values at the specified node in the configuration
     */
    Map<String, Object> propertyValuesAt(String configPropertyName);

    /**
     * Returns the string values at the specified node in the configuration for the specified property name. For example
     * if a configuration looks like this:
     * <pre>
     * &lt;xml&gt;
     * &lt;proxy&gt;
     *   &lt;host&gt;proxy.example&lt;/host&gt;
     *   &lt;port&gt;1234&lt;/port&gt;
     * &lt;/proxy&gt;
     * &lt;/xml&gt;
     * </pre>
     * <p/>
     * <p>Calling {@code contextConfiguration.stringPropertyValuesAt("proxy") } will return a map with the "host" and "port" values as strings</p>
     *
     * @param configPropertyName is the property name for the sub configuration
     * @return a Map with the string property values at the specified node in the configuration
     */
    Map<String, String> stringPropertyValuesAt(String configPropertyName);

    /**
     * Returns the sub configuration at the specified node in the configuration for the specified property name.
     * Returs <tt>null</tt> when there is no such sub configuration. The property name can be composite, e.g. in the format
     * <pre>configuration.subconfiguration.property</pre>
     * <p/>
     * <pre>
     * &lt;xml&gt;
     * &lt;configuration&gt;
     *   &lt;subconfiguration&gt;
     *     &lt;property&gt;value&lt;/property&gt;
     *   &lt;/subconfiguration&gt;
     * &lt;/configuration&gt;
     * &lt;/xml&gt;
     * </pre>
     * <p>Calling {@code contextConfiguration.configurationAt("configuration.subconfiguration") } will return the "subconfiguration"</p>
     *
     * @param configPropertyName is the property name for the sub configuration
     * @return a ContextConfiguration at the specified node in the configuration (or <tt>null</tt> if none exists)
     */
    ContextConfiguration configurationAt(String configPropertyName);

    /**
     * Returns the sub configurations at the specified node in the configuration for the specified property name.
     * Returs an empty <tt>Collection</tt> when there are no such sub configurations. The property name can be composite, e.g. in the format
     * <pre>configuration.subconfiguration.property</pre>
     * <p/>
     * <pre>
     * &lt;xml&gt;
     * &lt;configuration&gt;
     *   &lt;subconfiguration&gt;
     *     &lt;property&gt;value&lt;/property&gt;
     *   &lt;/subconfiguration&gt;
     * &lt;/configuration&gt;
     * &lt;/xml&gt;
     * </pre>
     * <p/>
     * <p>Calling {@code contextConfiguration.configurationsAt("configuration") } will return the child configurations of "configuration"</p>
     *
     * @param configPropertyName is the property name for the sub configurations
     * @return a Collection of ContextConfiguration at the specified node in the configuration (or empty if none exist)
     */
    Collection<ContextConfiguration> configurationsAt(String configPropertyName);

    /**
     * In DefaultContextConfiguration this is the name given to the constructor: "context" for the
     * root built by ContextConfigurationFactory, and one key segment, such as "proxy", for each
     * child node created from a dotted key.
     */
    String getName();
}
