package com.jaldeza.context.engine.vocabulary;

import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.AspectDefinition;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.internal.api.definition.MutableAspectDefinition;
import com.jaldeza.context.internal.api.mutable.MutableContextVocabulary;
import com.jaldeza.context.internal.api.mutable.RefreshableContextVocabulary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContextVocabularyMap - a map of vocabularies which is combined on each {@link #refresh()}
 */
public class ContextVocabularyMap implements RefreshableContextVocabulary {
    /**
     * Only debug output on each refresh and error output for clashing base properties go through
     * this logger.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(ContextVocabularyMap.class);

    private static final long serialVersionUID = 3554089803033717935L;

    /**
     * Insertion order is kept, so sub-vocabularies are chained in the order they were first put;
     * putting again under an existing key replaces the vocabulary but keeps its original position.
     */
    private Map<String, ContextVocabulary> vocabulariesMap = new LinkedHashMap<>(); // the vocabularies map which can be added to
    private ContextVocabulary baseContextVocabulary; // the base vocabulary
    /**
     * Snapshot taken at the last refresh(); vocabularies put afterwards are not reflected until
     * refresh() runs again.
     */
    private List<ContextPropertyDefinition> contextPropertyDefinitions;
    private ContextVocabulary combinedVocabulary; // the combined vocabulary created on refresh
    private String id; // the Vocabulary id of this Vocabulary map

    /**
     * Creates a Vocabulary map based on a specific base Vocabulary
     *
     * @param baseVocabulary the base vocabulary which will be combined with all sub-vocabularies which are added to it
     * @param vocabularyIdForMap the Vocabulary id to assign to this map
     * @throws VocabularyException thrown when the vocabularies cannot be combined
     * @see #put(String, ContextVocabulary)
     * @see #put(ContextVocabulary)
     */
    public ContextVocabularyMap(ContextVocabulary baseVocabulary, String vocabularyIdForMap)
            throws VocabularyException {
        // The base must be assigned before refresh(), and must be non-null, because refresh()
        // reads its aspect names.
        this.baseContextVocabulary = baseVocabulary;
        setId(vocabularyIdForMap);
        // The constructor builds the combined vocabulary immediately, so a map that cannot be
        // combined is never handed out.
        refresh();
    }

    /**
     * Combines the base vocabulary with all the vocabularies which have been <code>put</code> into this map,
     * all aspect definitions are chained.
     *
     * @throws VocabularyException thrown if the vocabularies could not be combined
     * @see #put(String, ContextVocabulary)
     * @see #put(ContextVocabulary)
     */
    @Override
    public void refresh()
            throws VocabularyException {
        // Built completely before any field changes, so if combining throws, the previous combined
        // vocabulary and property definitions stay in place.
        List<ChainedAspectDefinition> combinedAspectDefinitions = combineVocabularyAspects(baseContextVocabulary,
                vocabulariesMap.values());
        // The combined vocabulary gets the default vocabulary id; this map reports its own id
        // through getId(), not the combined vocabulary's.
        MutableContextVocabulary newCombinedVocabulary = new DefaultMutableContextVocabulary();

        // add the combined aspect definitions to the combined vocabulary
        for (AspectDefinition aspectDefinition : combinedAspectDefinitions) {
            LOG.debug("Adding aspect definition {} to combined vocabulary", aspectDefinition.getName());
            newCombinedVocabulary.put(aspectDefinition);
        }
        // Must run before getPropertyDefinitions() is read, so the property list matches the
        // aspects just added.
        newCombinedVocabulary.refresh();

        // assign the combined vocabulary and ancillary components to member fields
        combinedVocabulary = newCombinedVocabulary;
        contextPropertyDefinitions = combinedVocabulary.getPropertyDefinitions();

        LOG.debug("Refreshed chained context vocabulary : {}", combinedVocabulary);
    }

    /**
     * Add a vocabulary into the map under a specific id (vocabularyId member field in the vocabulary is ignored)
     *
     * @param key - the id to store this vocabulary (can be null)
     * @param vocabulary - the vocabulary to store
     */
    public void put(String key, ContextVocabulary vocabulary) {
        // Not visible through get(), keySet() or findPropertyDefinition() once a combined
        // vocabulary exists; refresh() must be called after putting.
        vocabulariesMap.put(key, vocabulary);
    }

    /**
     * Add a vocabulary into the map using its vocabulary Id to key the vocabulary (note : a vocabulary Id must be
     * supplied - i.e. it cannot be null).
     *
     * @param vocabulary the vocabulary to put into the map
     * @throws IllegalStateException if the vocabulary Id on the vocabulary is null
     */
    public void put(ContextVocabulary vocabulary) {
        // The vocabulary id becomes the map key, so two vocabularies with the same id replace each
        // other. Changing the id later does not move the entry.
        if (vocabulary.getId() == null) {
            throw new IllegalStateException("Cannot add a vocabulary to map which has a null vocabularyId, vocabulary class='"
                    + vocabulary.getClass().getSimpleName() + "'");
        }
        vocabulariesMap.put(vocabulary.getId(), vocabulary);
    }

    /**
     * Returns the set of aspect names available in the combined vocabulary.
     *
     * @return a set of aspect name strings
     * @see AspectDefinition
     */
    @Override
    public Set<String> keySet() {
        // Falls back to collecting the names live only while no combined vocabulary has been
        // built.
        return (combinedVocabulary == null) ? getAllAspectNames() : combinedVocabulary.keySet();
    }

    /**
     * Returns a flag to indicate whether the combined vocabulary has been built by {@link #refresh()}.
     *
     * @return true if the combined vocabulary has been refreshed.
     */
    protected boolean isRefreshed() {
        return (combinedVocabulary != null);
    }

    // initialises a keyset with all the aspect names from all vocabularies added to this map
    private Set<String> getAllAspectNames() {
        // Base names come first, then names from each added vocabulary in insertion order; the set
        // removes duplicates.
        Set<String> set = new LinkedHashSet<>(baseContextVocabulary.keySet());
        for (ContextVocabulary vocabulary : vocabulariesMap.values()) {
            set.addAll(vocabulary.keySet());
        }
        return set;
    }

    /**
     * Returns the combined AspectDefinition of a specified aspect
     * @param aspectName the aspect name to return the definition for
     * @see com.jaldeza.context.api.definition.AspectDefinition
     */
    @Override
    public AspectDefinition get(String aspectName) {

        if (combinedVocabulary != null) {
            return combinedVocabulary.get(aspectName);
        } else {
            // if not refreshed, use live map to find aspects
            List<AspectDefinition> aspectDefinitions = new ArrayList<>();
            // This path searches only the added vocabularies; the base vocabulary is not consulted
            // here.
            for (ContextVocabulary vocabulary : vocabulariesMap.values()) {
                AspectDefinition aspectDefinition = vocabulary.get(aspectName);
                if (aspectDefinition != null) {
                    aspectDefinitions.add(aspectDefinition);
                }
            }
            try {
                return new ChainedAspectDefinition(aspectDefinitions.toArray(new AspectDefinition[aspectDefinitions.size()]));
            } catch (VocabularyException e) {
                // get() cannot throw the checked VocabularyException, so a chaining failure is
                // rethrown unchecked.
                throw new IllegalStateException("Chaining of aspect definitions failed : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Finds the definition of a specific property
     * @param aspectName the aspect name (namespace) of the property
     * @param propertyName the property name on the aspect
     * @return the definition of a specified property, or null if no such property was found.
     * @throws VocabularyException thrown if exceptions in pulling property definitions from vocabularies
     * @see #findPropertyDefinition(com.jaldeza.context.api.definition.ContextPropertyName)
     */
    public ContextPropertyDefinition findPropertyDefinition(String aspectName, String propertyName)
            throws VocabularyException {
        return findPropertyDefinition(new GenericContextPropertyName(aspectName, propertyName));
    }

    /**
     * Finds the definition of a specific property
     * @param contextPropertyName the property name to return the definition for
     * @return the definition of a specified property, or null if no such property was found.
     * @throws VocabularyException if exceptions occurred in getting the property definition from the Vocabulary
     */
    @Override
    public ContextPropertyDefinition findPropertyDefinition(ContextPropertyName contextPropertyName)
            throws VocabularyException {

        if (combinedVocabulary != null) {
            return combinedVocabulary.findPropertyDefinition(contextPropertyName);
        } else {
            // search vocabularies to find property if not refreshed yet
            for (ContextVocabulary vocabulary : vocabulariesMap.values()) {
                ContextPropertyDefinition propertyDefinition = vocabulary.findPropertyDefinition(contextPropertyName);
                if (propertyDefinition != null) {
                    return propertyDefinition;
                }
            }
            return null;
        }
    }

    /**
     * Extracts the Vocabulary id of the ContextVocabularyMap
     *
     * @return the id of this ContextVocabularyMap
     */
    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns a list of all property definitions in the combined vocabulary.
     *
     * @return a list of definitions of all properties in the combined vocabulary.
     * @see com.jaldeza.context.api.definition.ContextPropertyDefinition
     */
    @Override
    public List<ContextPropertyDefinition> getPropertyDefinitions() {
        // May change identity on every refresh(), so callers holding an earlier list keep the old
        // definitions.
        return contextPropertyDefinitions;
    }

    // adds a new aspect definition to an existing combined aspect (if that exists), or creates a new combined aspect if null passed in
    private ChainedAspectDefinition addAspect(ChainedAspectDefinition combinedDefinition,
                                                             AspectDefinition newDefinition)
            throws VocabularyException {
        // A null chain means no vocabulary has contributed this aspect yet. Otherwise the same
        // chain instance is extended and returned.
        if (combinedDefinition == null) {
            combinedDefinition = new ChainedAspectDefinition(newDefinition); // create new combined definition
        } else {
            combinedDefinition.put(newDefinition); // add aspect to chain
        }
        return combinedDefinition;
    }

    // combines all aspects in base and sub vocabularies into a single list, keeping all aspects of the base untouched
    private List<ChainedAspectDefinition> combineVocabularyAspects(ContextVocabulary baseVocabulary,
                                                     Collection<ContextVocabulary> subVocabularies)
            throws VocabularyException {
        List<ChainedAspectDefinition> combinedAspects = new ArrayList<>();

        // Names come from this map's fields, not the parameters; the only caller passes the same
        // base and map values.
        Set<String> combinedAspectNames = getAllAspectNames();

        for (String aspectName : combinedAspectNames) {
            ChainedAspectDefinition combinedAspect = null;

            AspectDefinition baseVocabularyAspect = baseVocabulary.get(aspectName);
            if (baseVocabularyAspect != null) {
                // When the base defines the aspect it heads the chain, so the base definition
                // comes first.
                combinedAspect = new ChainedAspectDefinition(baseVocabularyAspect);
            }

            combinedAspect = addSubVocabulariesToCombinedAspect(combinedAspect, aspectName,
                    baseVocabularyAspect, subVocabularies);

            // Every name came from some vocabulary's keySet(), so a null here means a vocabulary
            // listed an aspect name that its own get() does not return.
            if (combinedAspect != null) {
                // Sealed only after all sub-vocabularies have contributed.
                combinedAspect.seal(); // seal the combined aspect so no further changes can be made to it
                combinedAspects.add(combinedAspect); // add the combined aspect
            } else {
                throw new IllegalStateException("No aspect definition found for aspect name " + aspectName + ", this should not happen");
            }
        }

        return combinedAspects;
    }

    // iterates over all the subVocabularies and adds any aspects found
    private ChainedAspectDefinition addSubVocabulariesToCombinedAspect(ChainedAspectDefinition combinedAspect,
                                                  String aspectName,
                                                  AspectDefinition baseVocabularyAspect,
                                                  Collection<ContextVocabulary> subVocabularies)
            throws VocabularyException {

        for (ContextVocabulary subVocabulary : subVocabularies) {
            AspectDefinition subVocabularyAspect = subVocabulary.get(aspectName);
            if (subVocabularyAspect != null) {

                // if nothing in base vocabulary can replace entire sub vocabulary aspect
                if (baseVocabularyAspect == null) {
                    // Without a base aspect, whole sub-vocabulary aspects are chained in map
                    // order; the first one creates the chain.
                    combinedAspect = addAspect(combinedAspect, subVocabularyAspect);

                   // if base aspect exists, the sub-aspect's aspect properties need to be added to the aspect
                } else {
                    // The return value can be ignored because combinedAspect was created from the
                    // base aspect, so addAspect extends that same instance.
                    addNonClashingAspectPropertiesOnly(combinedAspect, subVocabulary.getId(),
                            baseVocabularyAspect, subVocabularyAspect);
                }
            }
        }

        return combinedAspect;
    }

    // removes any clashing properties in subVocabularyAspect and only adds those which are not defined in the base vocabulary (preventing base vocabulary's properties being overridden)
    private ChainedAspectDefinition addNonClashingAspectPropertiesOnly(ChainedAspectDefinition combinedAspect,
                                         String vocabularyId,
                                         AspectDefinition baseVocabularyAspect,
                                         AspectDefinition subVocabularyAspect)
            throws VocabularyException {
        // create an aspect definition that can be used to strip out any clashing properties (i.e. clashing with base vocabulary)
        MutableAspectDefinition cleanedSubVocabularyAspect = new DefaultMutableAspectDefinition(subVocabularyAspect.getName());

        // only add properties which do not clash with base vocabulary aspect
        for (String propertyName : subVocabularyAspect.keySet()) {
            ContextPropertyDefinition baseVocabularyPropertyDefinition = baseVocabularyAspect.get(propertyName);
            // Base properties always win: a sub-vocabulary property with the same name is logged
            // and dropped, never chained.
            if (baseVocabularyPropertyDefinition == null) {
                cleanedSubVocabularyAspect.put(subVocabularyAspect.get(propertyName)); // add property to aspect
            } else {
                LOG.error("Vocabulary '{}' defines property '{}.{}' which is already defined in the base vocabulary, " +
                                "rename the property in Vocabulary '{}'",
                        vocabularyId,
                        baseVocabularyPropertyDefinition.getAspectName(),
                        baseVocabularyPropertyDefinition.getPropertyName(),
                        vocabularyId);
            }
        }
        // Added even when every property clashed, in which case an empty aspect joins the chain.
        return addAspect(combinedAspect, cleanedSubVocabularyAspect); // add sub-vocabulary properties
    }
}
