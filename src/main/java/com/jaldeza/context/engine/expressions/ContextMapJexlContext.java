/*
 * Exposes a ContextMap and optional evidence bindings as read-only variables to JEXL expressions.
 * get escapes the key when unicode support is on, then tries several sources in turn. First comes
 * an aspect-qualified property when the key contains a dot, then a top-level map entry, then an
 * evidence binding. Last comes the shared NullAspect, so unknown names still allow chained access.
 * set always throws, and getVocabulary needs a meta-enriched map.
 */
package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.common.lang.UnicodeString;
import com.jaldeza.context.engine.NullAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;

import java.util.Map;

import org.apache.commons.jexl2.JexlContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JexlContext backed by ContextMap
 *
 */
public class ContextMapJexlContext implements JexlContext {

    private static final Logger LOG = LoggerFactory.getLogger(ContextMapJexlContext.class);

    private ContextMap contextMap = null;

    /**
     * Stays null with the one-argument constructor, which is why get checks it before looking up a
     * binding.
     */
    private Map<String,Object> evidenceBindingsMap = null;

    /**
     * Defaults to true, so keys are escaped unless the three-argument constructor turns this off.
     */
    private boolean unicodeSupport = true;

    public ContextMapJexlContext(ContextMap contextMap) {
        this.contextMap = contextMap;
    }

    public ContextMapJexlContext(ContextMap contextMap, Map<String, Object> evidenceBindingsMap) {
        this.contextMap = contextMap;
        this.evidenceBindingsMap = evidenceBindingsMap;
    }

    public ContextMapJexlContext(ContextMap contextMap, Map<String, Object> evidenceBindingsMap, boolean unicodeSupport) {
        this.contextMap = contextMap;
        this.evidenceBindingsMap = evidenceBindingsMap;
        this.unicodeSupport = unicodeSupport;
    }

    /**
     * With unicode support on, keys go through UnicodeString with its flag set to true, so get and
     * has both query the map with the escaped form.
     */
    private String getEscapedKey(String key) {
        if (unicodeSupport) {
            return new UnicodeString(key, true).getString();
        } else {
            return key;
        }
    }

    public Object get(String key) {
        final String escapedKey = getEscapedKey(key);
        LOG.debug("Getting context map key for {}", escapedKey);

        Object result;
        // Any dot sends the key to lookup by aspect-qualified name, so a dotted name is never
        // matched against evidence bindings.
        if (escapedKey.contains(".")) {
            ContextPropertyName contextPropertyName = GenericContextPropertyName.fromAspectQualifiedName(escapedKey);
            result = contextMap.get(contextPropertyName);

        } else if (has(escapedKey)) {

            result = contextMap.get(escapedKey);

        } else if (evidenceBindingsMap != null && isInEvidenceBindingsMap(escapedKey)) {

            // Evidence bindings are consulted only after the context map, so a map entry with the
            // same name hides the binding.
            result = evidenceBindingsMap.get(escapedKey);

        } else {

            // Return NullAspect so JEXL won't complain and will allow chaining
            // of context calls

            result = NullAspect.getInstance();

        }

        LOG.debug("Returning value {} for key {} : unicode support {}", result, escapedKey, unicodeSupport);
        return result;
    }

    public void set(String key, Object value) {
        // The context is read-only for expressions; any assignment an expression attempts ends in
        // this exception.
        throw new UnsupportedOperationException("Cannot set value on " + getClass().getName());
    }

    public boolean has(String key) {
        return this.contextMap.containsKey(getEscapedKey(key));
    }

    private boolean isInEvidenceBindingsMap(String escapedKey) {
        return this.evidenceBindingsMap.containsKey(escapedKey);
    }

    public ContextVocabulary getVocabulary() {
        if (contextMap instanceof MetaEnrichedContextMap) {
            return ((MetaEnrichedContextMap) contextMap).getVocabulary();
        } else {
            // Plain maps carry no vocabulary, so callers must pass a MetaEnrichedContextMap or
            // handle this exception.
            throw new IllegalStateException("Context map must be meta enriched to get the vocabulary");
        }
    }

}
