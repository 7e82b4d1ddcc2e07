/*
 * Stores configuration as a tree of named nodes, where each dot in a property name leads one level
 * down. setPropertyValue splits "a.b.c" into child node a, its child b and a leaf value c,
 * creating nodes as needed. The lookup methods walk the same path through private recursive
 * helpers, and getAllPropertyValues rebuilds dotted names from the tree. Each map keeps insertion
 * order. Default values are stored per full name and are used by getInt when the real value is not
 * an integer.
 */
package com.jaldeza.context.config;

import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultContextConfiguration implements ContextConfiguration, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultContextConfiguration.class);

    private static final long serialVersionUID = -4394773155815106840L;

    /**
     * Leaf values of this node, keyed by the last name segment; a value may be any object,
     * including an Iterable for multi-valued properties.
     */
    private Map<String, Object> childPropertyValues = new LinkedHashMap<String, Object>();
    /**
     * Keyed by the full dotted name, exactly as getInt receives it, so no tree walk applies here.
     */
    private Map<String, String> defaultPropertyValues = new LinkedHashMap<String, String>();
    /**
     * Child nodes keyed by a single name segment.
     */
    private Map<String, DefaultContextConfiguration> childConfigNodes = new LinkedHashMap<String, DefaultContextConfiguration>();
    private String name;

    public DefaultContextConfiguration(String name) {
        this.name = name;
    }

    /**
     * Cuts at the first dot: "a.b.c" gives "b.c". A name without a dot, or null, gives null, which
     * callers treat as having reached the leaf.
     */
    private static String removePrefixFromPropertyName(String propertyName) {
        if (propertyName != null && propertyName.contains(".")) {
            return propertyName.substring(propertyName.indexOf(".") + 1);
        }
        return null;
    }

    /**
     * Cuts at the first dot: "a.b.c" gives "a"; a name without a dot is returned whole.
     */
    private static String getPrefixOfPropertyName(String propertyName) {
        if (propertyName != null && propertyName.contains(".")) {
            return propertyName.substring(0, propertyName.indexOf("."));
        }
        return propertyName;
    }

    @Override
    public Map<String, Object> getPropertyValues() {
        return Collections.unmodifiableMap(childPropertyValues);
    }

    /**
     * Flattens recursively: own values first, then each child's values prefixed with the child's
     * key and a dot. For example, a child "db" holding "url" and a grandchild "pool" holding
     * "size" yield "db.url" and "db.pool.size". A new map is built on each call.
     */
    @Override
    public Map<String, Object> getAllPropertyValues() {
        Map<String,Object> allProperties = new LinkedHashMap<String, Object>();
        allProperties.putAll(childPropertyValues);
        for (Map.Entry<String, DefaultContextConfiguration> entry : childConfigNodes.entrySet()) {
            for (Map.Entry<String, Object> childEntry : entry.getValue().getAllPropertyValues().entrySet()) {
                allProperties.put(entry.getKey() + "." + childEntry.getKey(), childEntry.getValue());
            }
        }
        return Collections.unmodifiableMap(allProperties);
    }

    @Override
    public Collection<ContextConfiguration> getConfigurations() {
        // Only the direct children, in insertion order, as a read-only view.
        return (Collection<ContextConfiguration>)getImmutableConfigs();
    }

    @Override
    public String getString(String propertyName) {
        Object value = getPropertyValueForCompositePropertyName(propertyName, this);
        // Iterables are joined with commas, so a list [a, b] gives "a,b"; other values use
        // toString, and a missing name gives null.
        return value == null ? null : value instanceof Iterable ?  Joiner.on(',').join((Iterable) value) : value.toString();
    }

    @Override
    public int getInt(String propertyName) {
        // A missing value gives null, which parseInt also rejects. So both missing and non-numeric
        // values fall back to the default stored under the same full name; if that is missing or
        // non-numeric too, IllegalArgumentException is thrown.
        String value = getString(propertyName);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            String defaultValue = getDefaultPropertyValue(propertyName);
            LOG.error("Cannot convert " + propertyName + " with value " + value + " to Integer. The default value of " + defaultValue + " will be returned.");
            try {
                return Integer.parseInt(defaultValue);
            } catch (NumberFormatException inner) {
                throw new IllegalArgumentException("Property " + propertyName + " is not an integer, default value is " + defaultValue);
            }
        }
    }

    @Override
    public boolean is(String propertyName) {
        Object value = getPropertyValueForCompositePropertyName(propertyName, this);
        // Exact, case-sensitive match on "true"; a missing value counts as false.
        return value != null && "true".equals(value.toString());
    }

    @Override
    public Map<String, Object> propertyValuesAt(String configPropertyName) {
        // A null or empty name returns this node's own values; an unknown path returns an empty
        // map.
        return Collections.unmodifiableMap(getPropertyValuesForCompositePropertyName(configPropertyName, this));
    }

    @Override
    public Map<String, String> stringPropertyValuesAt(String configPropertyName) {
        Map<String, String> stringPropertyValuesAtMap = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : getPropertyValuesForCompositePropertyName(configPropertyName, this).entrySet()) {
            Object value = entry.getValue();
            String valueAsString;
            if (value instanceof List) {
                List<?> valueAsList = (List<?>)value;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Multiple values set for {}, taking last", configPropertyName);
                    for (Object o : valueAsList) {
                        LOG.debug("... {} = {}", configPropertyName, o);
                    }
                }
                // For a list value only the last element is kept, e.g. [x, y, z] becomes "z".
                valueAsString = valueAsList.get(valueAsList.size() - 1).toString();
            } else {
                valueAsString = value.toString();
            }
            stringPropertyValuesAtMap.put(entry.getKey(), valueAsString);
        }
        return Collections.unmodifiableMap(stringPropertyValuesAtMap);
    }

    @Override
    public ContextConfiguration configurationAt(String configPropertyName) {
        // Returns null as soon as any segment of the path has no child node.
        return getConfigurationContextForCompositePropertyName(configPropertyName, this);
    }

    @Override
    public Collection<ContextConfiguration> configurationsAt(String configPropertyName) {
        // Returns every direct child of the node the whole path leads to; e.g. "a.b" gives the
        // children of node a.b, an empty name gives this node's children, and an unknown path
        // gives an empty list.
        return (Collection<ContextConfiguration>)getConfigurationContextsForCompositePropertyName(configPropertyName, this);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Stores under the name as given, without splitting on dots; dotted names go through
     * setPropertyValue instead.
     */
    public void addPropertyValue(String propertyName, Object value) {
        childPropertyValues.put(propertyName, value);
    }

    void putDefaultPropertyValue(String propertyName, String value) {
        defaultPropertyValues.put(propertyName, value);
    }

    private String getDefaultPropertyValue(String propertyName) {
        return defaultPropertyValues.get(propertyName);
    }

    public void addChildConfig(String childConfigName, DefaultContextConfiguration config) {
        // A child added under an existing name replaces the earlier one.
        childConfigNodes.put(childConfigName, config);
    }

    public Object getPropertyValue(String propertyName) {
        return childPropertyValues.get(propertyName);
    }

    public Collection<DefaultContextConfiguration> getChildConfigurations() {
        // A live view of the child map's values, so later additions show through it.
        return childConfigNodes.values();
    }

    protected void setPropertyValue(String propertyName, Object value) {
        // Setting the same full name again replaces the value at its leaf; e.g. "a.b" = 1 creates
        // node a if missing and stores b = 1 in it.
        setCombinedPropertyValue(this, propertyName, value);
    }

    /**
     * Walk down the "tree" of nodes looking for nodes which are part of a compound name.
     * For example if something.nested.property = value exists then walk something to find nested.property
     * to find property.
     *
     * @param contextConfiguration current node
     * @param propertyName property name to find
     * @param value value to set
     */
    private void setCombinedPropertyValue(DefaultContextConfiguration contextConfiguration, String propertyName, Object value) {
        String nameWithoutPrefix = removePrefixFromPropertyName(propertyName);
        if (nameWithoutPrefix == null) {
            contextConfiguration.addPropertyValue(propertyName, value);
        } else {
            String propertyNamePrefix = getPrefixOfPropertyName(propertyName);
            // Reuses an existing child of that name so sibling properties such as a.x and a.y
            // share one node.
            DefaultContextConfiguration childContextConfiguration = contextConfiguration.configurationAtForChildProperty(propertyNamePrefix);
            if (childContextConfiguration == null) {
                childContextConfiguration  = new DefaultContextConfiguration(propertyNamePrefix);
                contextConfiguration.addChildConfig(propertyNamePrefix, childContextConfiguration);
            }
            setCombinedPropertyValue(childContextConfiguration, nameWithoutPrefix, value);
        }
    }

    private Map<String, Object> getPropertyValuesForCompositePropertyName(String propertyName, DefaultContextConfiguration contextConfiguration) {
        if (propertyName == null || propertyName.length() == 0) {
            return contextConfiguration.getPropertyValues();
        }
        // Each step drops the leading segment and descends one level until the remaining name is
        // empty.
        DefaultContextConfiguration childConfiguration = contextConfiguration.configurationAtForChildProperty(getPrefixOfPropertyName(propertyName));
        if (childConfiguration == null) {
            return new LinkedHashMap<String, Object>();
        }
        return getPropertyValuesForCompositePropertyName(removePrefixFromPropertyName(propertyName), childConfiguration);
    }

    private Object getPropertyValueForCompositePropertyName(String propertyName, DefaultContextConfiguration contextConfiguration) {
        String nameWithoutPrefix = removePrefixFromPropertyName(propertyName);
        if (nameWithoutPrefix == null) {
            return contextConfiguration.getPropertyValue(propertyName);
        } else {
            DefaultContextConfiguration childConfiguration = contextConfiguration.configurationAtForChildProperty(getPrefixOfPropertyName(propertyName));
            if (childConfiguration == null) {
                return null;
            }
            return getPropertyValueForCompositePropertyName(nameWithoutPrefix, childConfiguration);
        }
    }

    private DefaultContextConfiguration getConfigurationContextForCompositePropertyName(String propertyName, DefaultContextConfiguration contextConfiguration) {
        String nameWithoutPrefix = removePrefixFromPropertyName(propertyName);
        if (nameWithoutPrefix == null) {
            return contextConfiguration.configurationAtForChildProperty(propertyName);
        } else {
            DefaultContextConfiguration childConfiguration = contextConfiguration.configurationAtForChildProperty(getPrefixOfPropertyName(propertyName));
            if (childConfiguration == null) {
                return null;
            }
            return getConfigurationContextForCompositePropertyName(nameWithoutPrefix, childConfiguration);
        }
    }

    private Collection<? extends ContextConfiguration> getConfigurationContextsForCompositePropertyName(
            String propertyName, DefaultContextConfiguration contextConfiguration) {
        if (propertyName == null || propertyName.length() == 0) {
            // Passing null to configurationsAtForChildProperty selects every child.
            return contextConfiguration.configurationsAtForChildProperty(null);
        }
        String nameWithoutPrefix = removePrefixFromPropertyName(propertyName);
        DefaultContextConfiguration childConfiguration = contextConfiguration.configurationAtForChildProperty(getPrefixOfPropertyName(propertyName));
        if (childConfiguration == null) {
            return new ArrayList<ContextConfiguration>();
        }
        return getConfigurationContextsForCompositePropertyName(nameWithoutPrefix, childConfiguration);
    }

    private DefaultContextConfiguration configurationAtForChildProperty(String childConfigName) {
        return childConfigNodes.get(childConfigName);
    }

    private Collection<DefaultContextConfiguration> configurationsAtForChildProperty(String childConfigName) {
        Collection<DefaultContextConfiguration> childContextConfigs = new ArrayList<DefaultContextConfiguration>();
        for (Map.Entry<String, DefaultContextConfiguration> entry : childConfigNodes.entrySet()) {
            // A null or empty name matches every child; otherwise at most one entry matches, since
            // map keys are unique.
            if (childConfigName == null || childConfigName.length() == 0 || entry.getKey().equals(childConfigName)) {
                childContextConfigs.add(entry.getValue());
            }
        }
        return childContextConfigs;
    }

    private Collection<? extends ContextConfiguration> getImmutableConfigs() {
        return Collections.unmodifiableCollection(getChildConfigurations());
    }

}
