package com.jaldeza.context.internal.api.resolution;

import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

/**
 * A Context resolver extracts information from the evidence object and builds a new or updates an existing context map.
 * This interface represents the template method pattern: it specifies a skeleton where each aspect or each aspect property
 * is resolved. That resolution is the actual part that is implemented by a concrete resolver instance.
 */
public interface ContextResolver {
    /**
     * The resolution algorithm is described in this method.
     * The returned {@link MutableContextMap} will receive the new or updated aspects and properties from resolution.
     *
     * @param contextMap the output context map to receive the resolved information.
     * @param evidence   the evidence that will provide the needed information (values).
     * @throws com.jaldeza.context.api.exception.ResolverException if the resolvers cannot enhance the context map given the current evidence.
     */
    void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException;
}
