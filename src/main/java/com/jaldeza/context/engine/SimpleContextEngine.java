package com.jaldeza.context.engine;

import com.jaldeza.context.api.Aspect;
import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.engine.ContextEngine;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.engine.expressions.DefaultResolver;
import com.jaldeza.context.engine.expressions.ExpressionEngine;
import com.jaldeza.context.engine.expressions.ExpressionResolver;
import com.jaldeza.context.engine.publishers.LoggingEventPublisher;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyMap;
import com.jaldeza.context.internal.api.MetaEnrichedAspect;
import com.jaldeza.context.internal.api.MetaEnrichedContextMap;
import com.jaldeza.context.internal.api.events.ContextEvent;
import com.jaldeza.context.internal.api.events.ContextEventPublisher;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;
import com.jaldeza.context.internal.api.resolution.ContextResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This engine passes evidence to resolvers to resolve into a {@link ContextMap}.
 */
public class SimpleContextEngine implements ContextEngine, ContextEventPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(ContextEngine.class);

    /**
     * Run in this order: the given resolvers as passed, then one DefaultResolver, then the
     * ExpressionResolver if one was supplied.
     */
    private List<ContextResolver> contextResolvers = new ArrayList<>();
    private ContextVocabularyMap contextVocabularyMap;
    private ContextEventPublisher contextEventPublisher;
    private ExpressionEngine expressionEngine;
    private final ValueConverter valueConverter = new ValueConverter();

    @Override
    public ContextVocabularyMap getVocabulary() {
        return contextVocabularyMap;
    }

    /**
     * This context engine uses spring beans!!
     */
    @Deprecated
    public SimpleContextEngine(SpringBeans springBeans, ContextVocabulary contextVocabulary, ContextEventPublisher contextEventPublisher, ContextResolver ... contextResolvers) throws ResolverException, VocabularyException {
        // The expression resolver from springBeans is appended to the given resolvers; the
        // vocabulary is wrapped under the name "simple-from-beans".
        this(new ContextVocabularyMap(contextVocabulary, "simple-from-beans"), contextEventPublisher, withExpressionResolver(springBeans, contextResolvers));
    }

    /**
     * This is a context engine that must be instantiated with a number of resolvers before use.
     * The behaviour of the engine depends on the resolvers that are added - it is not complete without resolvers.
     *
     * @param contextVocabulary   vocabulary in use
     * @param contextEventPublisher event pulisher for receiving context map change events
     * @param contextResolvers    the resolvers to use
     * @throws com.jaldeza.context.api.exception.ResolverException if resolvers are badly defined
     */
    public SimpleContextEngine(ContextVocabulary contextVocabulary, ContextEventPublisher contextEventPublisher, ContextResolver ... contextResolvers) throws ResolverException, VocabularyException {
        this(new ContextVocabularyMap(contextVocabulary, "simple-container"), contextEventPublisher, Arrays.asList(contextResolvers));
    }

    /**
     * This context engine uses spring beans!!
     */
    @Deprecated
    public SimpleContextEngine(SpringBeans springBeans, ContextVocabularyMap contextVocabularyMap, ContextEventPublisher contextEventPublisher, ContextResolver ... contextResolvers) throws ResolverException {
        this(contextVocabularyMap, contextEventPublisher, withExpressionResolver(springBeans, contextResolvers));
    }

    /**
     * This is a context engine that must be instantiated with a number of resolvers before use.
     * The behaviour of the engine depends on the resolvers that are added - it is not complete without resolvers.
     *
     * @param contextVocabularyMap the modifiable vocabulary to use
     * @param contextEventPublisher event pulisher for receiving context map change events
     * @param contextResolvers     the resolvers to use
     * @throws com.jaldeza.context.api.exception.ResolverException if resolvers are badly defined
     */
    public SimpleContextEngine(ContextVocabularyMap contextVocabularyMap, ContextEventPublisher contextEventPublisher, ContextResolver ... contextResolvers) throws ResolverException {
        this(contextVocabularyMap, contextEventPublisher, Arrays.asList(contextResolvers));
    }

    /**
     * This context engine uses spring beans!!
     */
    @Deprecated
    public SimpleContextEngine(SpringBeans springBeans, ContextVocabulary contextVocabulary, ContextResolver ... contextResolvers) throws ResolverException, VocabularyException {
        this(contextVocabulary, withExpressionResolver(springBeans, contextResolvers));
    }

    /**
     * Appends the springBeans expression resolver at the end. Because the constructor keeps only
     * the last ExpressionResolver it meets, this one replaces any ExpressionResolver the caller
     * passed.
     */
    private static ContextResolver[] withExpressionResolver(SpringBeans springBeans, ContextResolver[] contextResolvers) {
        List<ContextResolver> contextResolverList = new ArrayList<>();

        for (ContextResolver resolver : contextResolvers) {
            contextResolverList.add(resolver);
        }

        contextResolverList.add(springBeans.getExpressionResolver());

        return contextResolverList.toArray(new ContextResolver[contextResolverList.size()]);
    }

    /**
     * This is a context engine that must be instantiated with a number of resolvers before use.
     * The behaviour of the engine depends on the resolvers that are added - it is not complete without resolvers.
     *
     * @param contextVocabulary vocabulary in use
     * @param contextResolvers  the resolvers to use
     * @throws com.jaldeza.context.api.exception.ResolverException if resolvers are badly defined
     */
    public SimpleContextEngine(ContextVocabulary contextVocabulary, ContextResolver ... contextResolvers) throws ResolverException, VocabularyException {
        // Without a publisher, events go to a LoggingEventPublisher.
        this(new ContextVocabularyMap(contextVocabulary, "simple-with-no-publisher"), new LoggingEventPublisher(), Arrays.asList(contextResolvers));
    }

    /**
     * This context engine uses spring beans!!
     */
    @Deprecated
    public SimpleContextEngine(SpringBeans springBeans, ContextVocabularyMap contextVocabularyMap, ContextResolver ... contextResolvers) throws ResolverException {
        this(contextVocabularyMap, withExpressionResolver(springBeans, contextResolvers));
    }

    /**
     * This is a context engine that must be instantiated with a number of resolvers before use.
     * The behaviour of the engine depends on the resolvers that are added - it is not complete without resolvers.
     *
     * @param contextVocabularyMap the vocabulary
     * @param contextResolvers     the resolvers to use
     * @throws com.jaldeza.context.api.exception.ResolverException if resolvers are badly defined
     */
    public SimpleContextEngine(ContextVocabularyMap contextVocabularyMap, ContextResolver ... contextResolvers) throws ResolverException {
        this(contextVocabularyMap, new LoggingEventPublisher(), Arrays.asList(contextResolvers));
    }

    /**
     * Builds the resolver order. ExpressionResolvers are held back and only the last one is kept.
     * An explicit DefaultResolver throws ContextEngineConfigurationException because the engine
     * adds its own; all other resolvers keep their order.
     */
    private SimpleContextEngine(ContextVocabularyMap contextVocabularyMap, ContextEventPublisher contextEventPublisher, List<ContextResolver> contextResolversToAdd) throws ResolverException {
        this.contextVocabularyMap = contextVocabularyMap;
        this.contextEventPublisher = contextEventPublisher;

        ExpressionResolver expressionResolver = null;
        for(ContextResolver contextResolver : contextResolversToAdd) {
            if (contextResolver instanceof ExpressionResolver) {
                expressionResolver = (ExpressionResolver)contextResolver;
                LOG.debug("Expression resolver found and will be added as last resolver : {}", expressionResolver);
            } else if (contextResolver instanceof DefaultResolver) {
                throw new ContextEngineConfigurationException("Unable to explicitly define " + contextResolver.getClass().getSimpleName() + " in current ContextEngine");
            } else {
                LOG.debug("Adding resolver {} to context engine", contextResolver);
                contextResolvers.add(contextResolver);
            }
        }

        // add the default resolver to context engine
        contextResolvers.add(new DefaultResolver());

        // Added after the DefaultResolver, so it runs last and sees the map as filled by every
        // other resolver and the defaults.
        if (expressionResolver != null) {
            contextResolvers.add(expressionResolver);
            // Stays null when no ExpressionResolver was supplied.
            expressionEngine = expressionResolver.getExpressionEngine();
            LOG.debug("Initialised context engine with {} and {}", expressionResolver, expressionEngine);
        }
    }

    @Override
    public ContextMap<Aspect> resolve(Evidence evidence) throws ResolverException {
        return enrichedResolve(evidence);
    }

    /**
     * A fresh map per call, so nothing carries over between resolutions. Each resolver enhances
     * the same map in the configured order. A ResolverException from any resolver aborts the call
     * and returns no map.
     */
    public MetaEnrichedContextMap<MetaEnrichedAspect> enrichedResolve(Evidence evidence) throws ResolverException {

        // loop over resolvers updating the map ...
        MutableContextMap contextMap = new GenericContextMap(getVocabulary());
        contextMap.processMessage("Starting context resolution");
        for (ContextResolver contextResolver : contextResolvers) {
            contextMap.processMessage("Resolving with " + contextResolver.getClass().getSimpleName());
            LOG.debug("Resolving with {}", contextResolver);
            contextResolver.enhance(contextMap, evidence);
        }

        // The view does not copy, so the completion message recorded after wrapping still appears
        // in the returned map's metadata.
        ImmutableContextMap immutableContextMap = new ImmutableContextMap(contextMap);
        contextMap.processMessage("Context resolution complete");
        return immutableContextMap;
    }

    /**
     * Evaluates the expression with the engine's expression engine against an empty context map
     * over the engine's vocabulary, and converts the result to the given type. Null when the
     * engine has no expression engine or the expression gives no value.
     */
    @Override
    public Object evaluateExpression(String expressionString, ContextPropertyType type) {
        if (expressionEngine == null) {
            LOG.warn("No expression engine in this context engine, cannot evaluate {}", expressionString);
            return null;
        }
        Object result = expressionEngine.evaluate(expressionEngine.getOrCreateJexlContext(new GenericContextMap(getVocabulary())), expressionString);
        // Unknown names evaluate to NullAspect, which counts as no value.
        if (result == null || result instanceof NullAspect) {
            return null;
        }
        return valueConverter.convert(result, type);
    }

    /**
     * Null when the engine was built without an ExpressionResolver.
     */
    public ExpressionEngine getExpressionEngine() {
        return expressionEngine;
    }

    @Override
    public void publishEvent(ContextEvent contextEvent) {
        contextEventPublisher.publishEvent(contextEvent);
    }
}
