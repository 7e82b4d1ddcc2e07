package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.HashSet;
import java.util.Set;

/**
 * Translate set to boolean and vice versa. If the set is empty then resulted value is {@link Boolean#FALSE}
 * otherwise {@link Boolean#TRUE}.
 */
public class SetToBooleanTranslator implements ValueTranslator<Set<String>, Boolean> {

    private static final long serialVersionUID = -2845141083485220090L;

    @Override
    public Boolean translate(Set<String> propertyValue) {
        // An empty set gives false and any entry gives true. A null set throws.
        return !propertyValue.isEmpty();
    }

    @Override
    public Set<String> translateBack(Boolean propertyValue) {
        // TRUE gives a single-entry set with the Boolean's text, {"true"}; FALSE gives an empty set.
        final Set<String> set = new HashSet<String>();
        if (propertyValue) {
            set.add(String.valueOf(propertyValue.toString()));
        }
        return set;
    }
}
