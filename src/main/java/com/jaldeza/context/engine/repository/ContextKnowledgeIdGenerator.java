/*
 * Builds MD5 identifiers for context maps and aspects from their identifying content. An aspect's
 * identifier hashes "definitionName~value~value…". A map's identifier hashes the '|'-joined
 * composite IDs of its aspects, falling back to an aspect's name where it has no ID. When audit is
 * switched on, every hashed input is recorded against its hash. That record lets decompose turn a
 * hash back into readable text and lets logAudit print every pair. Only md5 calls made after
 * setAudit(true) are recorded.
 */
package com.jaldeza.context.engine.repository;

import com.jaldeza.context.common.lang.DigestUtils;
import com.jaldeza.context.engine.repository.domain.HierarchicalAspect;
import com.jaldeza.context.engine.repository.domain.PersistableAspectDefinition;
import com.jaldeza.context.engine.repository.domain.PersistableContextMap;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates MD5 based composite IDs for context maps and aspects, optionally keeping an audit of the hashed input.
 */
public class ContextKnowledgeIdGenerator
{

    private static final Logger LOG = LoggerFactory.getLogger(ContextKnowledgeIdGenerator.class);

    /**
     * Maps each hash to the text that produced it. It is filled only while audit is true and is
     * never cleared here.
     */
    private Map<String, String> auditMap = new HashMap<>();

    private boolean audit = false;

    public String generateCompositeId(final PersistableContextMap persistableContextMap)
    {
        if (persistableContextMap.getImportId() != null)
        {
            // Context maps with an import ID get no composite ID
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean hasNonNullAspectCompositeIds = false;
        // The joined string follows keySet order, so the same aspects met in another order would
        // give a different hash.
        for (String aspectName : persistableContextMap.keySet())
        {
            if (sb.length() > 0)
            {
                sb.append('|');
            }
            HierarchicalAspect aspect = persistableContextMap.get(aspectName);
            // The aspect recomputes its composite ID through this generator before it is read on
            // the next line.
            aspect.resetCompositeId(this);
            String aspectCompositeId = aspect.getCompositeId();
            LOG.trace("Processing aspect {} with composite ID {}", aspectName, aspectCompositeId);
            // For example, aspect "a" with ID X followed by aspect "b" with no ID builds "X|b".
            if (aspectCompositeId == null)
            {
                sb.append(aspectName);
            }
            else
            {
                sb.append(aspectCompositeId);
                hasNonNullAspectCompositeIds = true;
            }
        }
        // If no aspect has a composite ID, the result is null even though names were joined. An
        // empty map also yields null.
        String compositeId = (hasNonNullAspectCompositeIds && sb.length() > 0) ? md5(sb.toString()) : null;
        LOG.debug("Generated Composite ID {}", compositeId);
        return compositeId;
    }

    public String generateCompositeId(final HierarchicalAspect aspect, final boolean forParent)
    {
        // A null raw ID means no identifier property had a value, and that null is passed straight
        // back.
        final String rawCompositeId = generateRawCompositeId(aspect, forParent);
        if (rawCompositeId == null)
        {
            return null;
        }
        else
        {
            final String compositeId = md5(rawCompositeId);
            LOG.trace("MD5 of aspect composite ID {} is {}", rawCompositeId, compositeId);
            return compositeId;
        }

    }

    public String md5(final String in)
    {
        String out = DigestUtils.md5(in);
        LOG.trace("MD5 of {} is {}", in, out);
        if (audit)
        {
            auditMap.put(out, in);
        }
        return out;
    }

    public void setAudit(final boolean audit)
    {
        this.audit = audit;
    }

    public boolean isAudit()
    {
        return audit;
    }

    /**
     * Returns the input unchanged when it was never recorded. Otherwise each '|' part of the
     * recorded text is expanded one level, and a part of the form "x:y" has only y expanded. For
     * example, H recorded as "A|n:B", with A recorded as "d~1" and B as "d~2", gives "d~1|n:d~2".
     */
    public String decompose(final String md5)
    {
        final String result = auditMap.get(md5);
        if (result == null)
        {
            return md5;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            // The '|' is escaped because split takes a regular expression, in which a bare '|'
            // means alternation.
            for (String part : result.split("\\|"))
            {
                if (sb.length() > 0)
                {
                    sb.append('|');
                }
                if (auditMap.containsKey(part))
                {
                    sb.append(auditMap.get(part));
                }
                else
                {
                    String[] parts = part.split(":");
                    // Only a part with exactly one colon is split. Any other part is copied as it
                    // stands.
                    if (parts.length == 2)
                    {
                        sb.append(parts[0]).append(":");
                        if (auditMap.containsKey(parts[1]))
                        {
                            sb.append(auditMap.get(parts[1]));
                        }
                        else
                        {
                            sb.append(parts[1]);
                        }
                    }
                    else
                    {
                        sb.append(part);
                    }
                }
            }
            return sb.toString();
        }
    }

    public void logAudit()
    {
        for (String md5 : auditMap.keySet())
        {
            LOG.info("{} - {}", md5, auditMap.get(md5));
        }
        LOG.info("{} Composite IDs", auditMap.size());
    }

    public String generateRawCompositeId(final HierarchicalAspect aspect, final boolean forParent)
    {
        // The cast throws ClassCastException if the aspect's definition is not a
        // PersistableAspectDefinition.
        final PersistableAspectDefinition aspectDefinition = (PersistableAspectDefinition) aspect.getDefinition();
        boolean hasCompositeId = false;
        // The first pass only checks whether any identifier has a value: the parent's value when
        // forParent is set, otherwise the aspect's own shallow value.
        for (String propertyName : aspectDefinition.getIdentifierNames())
        {
            if (forParent)
            {
                if (aspect.getParentPropertyValue(propertyName) != null)
                {
                    hasCompositeId = true;
                }
            }
            else
            {
                if (aspect.shallowGet(propertyName) != null)
                {
                    hasCompositeId = true;
                }
            }
        }
        if (!hasCompositeId)
        {
            return null;
        }
        else
        {
            final StringBuilder sb = new StringBuilder();
            sb.append(aspectDefinition.getName());
            for (final String propertyName : aspectDefinition.getIdentifierNames())
            {
                sb.append('~');
                Object identifierPart;
                if (forParent)
                {
                    identifierPart = aspect.getParentPropertyValue(propertyName);
                }
                else
                {
                    // Aspects without an import ID read through shallowWithParentPropertyGet,
                    // while imported aspects use get.
                    if (aspect.getImportId() == null)
                    {
                        identifierPart = aspect.shallowWithParentPropertyGet(propertyName);
                    }
                    else
                    {
                        identifierPart = aspect.get(propertyName);
                    }
                }
                if (identifierPart == null)
                {
                    // A missing value becomes an empty string so positions are kept. For example,
                    // identifiers [ip, port] with only ip=10 on definition "host" give "host~10~".
                    identifierPart = "";
                }
                sb.append(identifierPart);
            }

            final String rawCompositeId = sb.toString();
            LOG.trace("Generated raw aspect composite ID {}", rawCompositeId);
            return rawCompositeId;
        }
    }

}
