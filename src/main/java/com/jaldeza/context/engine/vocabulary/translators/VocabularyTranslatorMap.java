/*
 * Looks up vocabulary translators by source vocabulary name in a HashMap. add is protected, so
 * code outside this package and its subclasses can only read.
 */
package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.internal.api.translation.VocabularyTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of available {@link VocabularyTranslator}s by vocabulary name.
 */
public class VocabularyTranslatorMap {

    private Map<String, VocabularyTranslator> vocabularyTranslatorMap;

    public VocabularyTranslatorMap() {
        this.vocabularyTranslatorMap = new HashMap<String, VocabularyTranslator>();
    }

    /**
     * A second add under the same name replaces the first.
     */
    protected void add(String fromVocabularyName, VocabularyTranslator translator) {
        vocabularyTranslatorMap.put(fromVocabularyName, translator);
    }

    /**
     * Returns null when no translator is registered under the name.
     */
    public VocabularyTranslator findTranslatorByName(String fromVocabularyName) {
        return vocabularyTranslatorMap.get(fromVocabularyName);
    }

}
