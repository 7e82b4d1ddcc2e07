/*
 * Builds a version from a JSON-style map and writes a version back into the same map schema.
 * translate prefers the name entry and assembles a version from the three part maps only when the
 * name is missing or empty. buildVersion turns each part map into a string made of its number with
 * an optional modifier suffix. translateBack always writes the name and adds a part map, built by
 * buildVersionPartMap, only for the parts the version has.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.api.types.VersionPart;
import com.jaldeza.context.engine.vocabulary.translators.ValueTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates a Map as given from the Json-objects like:
 * <p/>
 * "name": "17.0"
 * "majorVersionPart": {
 * "number": "17"
 * },
 * "minorVersionPart": {},
 * "incrementalVersionPart": {},
 */
public class MapToVersionTranslator implements ValueTranslator<Map<String, Object>, Version> {

    @Override
    public Version translate(Map<String, Object> propertyValue) {
        Map<String, Object> map = propertyValue;
        // A missing name becomes the empty string, which selects the part-based constructor below.
        String name = (String) map.getOrDefault("name", "");

        // parse the Major Version Part
        String majorVersionPart = null;
        // A missing or unusable part stays null and is passed to GenericVersion as null.
        if (map.containsKey("majorVersionPart")) {
            majorVersionPart = buildVersion(map.get("majorVersionPart"));
        }

        // parse the Minor Version Part
        String minorVersionPart = null;
        if (map.containsKey("minorVersionPart")) {
            minorVersionPart = buildVersion(map.get("minorVersionPart"));
        }

        // parse the Incremental Version Part
        String incrementalVersionPart = null;
        if (map.containsKey("incrementalVersionPart")) {
            incrementalVersionPart = buildVersion(map.get("incrementalVersionPart"));
        }

        // create the version from the name, or from the parts when no name is given
        return name.isEmpty()
                ? new GenericVersion(majorVersionPart, minorVersionPart, incrementalVersionPart)
                : new GenericVersion(name);
    }

    /**
     * Returns null when the part is not a map, is empty, or lacks a number, which is how the empty
     * {} parts in the JSON are skipped.
     */
    private String buildVersion(Object versionPart) {
        if (versionPart == null || !(versionPart instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) versionPart;
        if (map.isEmpty() || !map.containsKey("number")) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        result.append(map.get("number"));
        String modifier = String.valueOf(map.getOrDefault("modifier", ""));
        String modifierNumber = map.get("modifierNumber") == null ? "" : String.valueOf(map.get("modifierNumber"));
        // The suffix is added only when both modifier and modifierNumber are non-empty: number 17,
        // modifier beta and modifierNumber 2 give 17-beta2, while modifier rc with no
        // modifierNumber gives just 17.
        if (!modifier.isEmpty() && !modifierNumber.isEmpty()) {
            result.append("-");
            if (!modifier.isEmpty()) {
                result.append(modifier);
            }
            if (!modifierNumber.isEmpty()) {
                result.append(modifierNumber);
            }
        }
        return result.toString();
    }

    @Override
    public Map<String, Object> translateBack(Version propertyValue) {
        // Because name is always set, passing this map to translate rebuilds the version from the
        // name whenever it is non-empty; the part maps take effect only for an empty name.
        Map<String, Object> result = new HashMap<>();

        // build the map in the same schema that translate reads
        result.put("name", propertyValue.getName());
        VersionPart majorVersionPart = propertyValue.getMajorVersionNamePart();
        if (majorVersionPart != null) {
            result.put("majorVersionPart", buildVersionPartMap(majorVersionPart));
        }

        VersionPart minorVersionPart = propertyValue.getMinorVersionNamePart();
        if (minorVersionPart != null) {
            result.put("minorVersionPart", buildVersionPartMap(minorVersionPart));
        }

        VersionPart incrementalVersionPart = propertyValue.getIncrementalVersionNamePart();
        if (incrementalVersionPart != null) {
            result.put("incrementalVersionPart", buildVersionPartMap(incrementalVersionPart));
        }

        return result;
    }

    /**
     * Writes number, modifierNumber and modifierPriority as returned, even when null, but omits
     * modifier when it is null, so buildVersion falls back to its empty default for that key.
     */
    private static Map<String, Object> buildVersionPartMap(VersionPart versionPart) {
        HashMap<String, Object> result = new HashMap<>();
        if (versionPart != null) {
            result.put("number", versionPart.getNumber());
            result.put("modifierNumber", versionPart.getModifierNumber());
            result.put("modifierPriority", versionPart.getModifierPriority());

            String modifier = versionPart.getModifier();
            if (modifier != null) {
                result.put("modifier", modifier);
            }
        }
        return result;
    }

}
