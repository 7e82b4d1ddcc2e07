/*
 * Checks conversions by the strict ValueConverter between the vocabulary types, the exceptions it
 * throws, the lenient converter that gives null instead, and round trips through
 * MapToVersionTranslator. Each check goes through convert, which uses the converter built with
 * false.
 */
package com.jaldeza.context.engine.vocabulary.translators.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.exception.RuntimeContextException;
import com.jaldeza.context.api.types.GenericVersion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class ValueConverterTest {

    /**
     * With false, a value that cannot be converted throws; the no-argument converter at the end of
     * valuesThatCannotBeConvertedFail gives null instead.
     */
    private final ValueConverter strict = new ValueConverter(false);

    private Object convert(Object value, ContextPropertyType type) {
        return strict.convert(value, type);
    }

    @Test
    public void convertsBetweenTheVocabularyTypes() {
        assertEquals(42, convert("42", ContextPropertyType.INTEGER));
        assertEquals(true, convert("TRUE", ContextPropertyType.BOOLEAN));
        // Case does not matter for "TRUE", and "yes" gives false rather than an error.
        assertEquals(false, convert("yes", ContextPropertyType.BOOLEAN));
        // Sets are split on commas with spaces trimmed and duplicates dropped: "b, a,a" gives {a,
        // b}.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), convert("b, a,a", ContextPropertyType.SET));
        // A set becomes a string joined by commas without spaces; {b, a} gives "a,b".
        assertEquals("a,b", convert(new HashSet<>(Arrays.asList("b", "a")), ContextPropertyType.STRING));
        assertEquals(new GenericVersion("10.3.1"), convert("10.3.1", ContextPropertyType.VERSION));
        assertEquals("10.3.1", convert(new GenericVersion("10.3.1"), ContextPropertyType.STRING));
        assertEquals(false, convert(new GenericVersion("0.9"), ContextPropertyType.BOOLEAN));
        // A version becomes an integer by its major part: 10.3 gives 10.
        assertEquals(10, convert(new GenericVersion("10.3"), ContextPropertyType.INTEGER));
        assertEquals(new GenericVersion("7"), convert(7, ContextPropertyType.VERSION));
        assertEquals(true, convert(new HashSet<>(Arrays.asList("x")), ContextPropertyType.BOOLEAN));
        assertEquals(new HashSet<String>(), convert(false, ContextPropertyType.SET));
        // The double 0.4 gives true; it is not rounded to 0 first.
        assertEquals(true, convert(0.4d, ContextPropertyType.BOOLEAN));
        // 2.5 gives 3, so a half rounds up.
        assertEquals(3, convert(2.5d, ContextPropertyType.INTEGER));
        // The float 1.5 comes back as the double 1.5.
        assertEquals(1.5d, convert(1.5f, ContextPropertyType.FLOAT));
        assertEquals("true", convert(true, ContextPropertyType.STRING));
        assertNull(convert(null, ContextPropertyType.STRING));
    }

    @Test
    public void valuesThatCannotBeConvertedFail() {
        // "12.0" is rejected as an integer even though it is numeric, and the long 12L is rejected
        // even though it fits in an int.
        expectRuntimeContextException("12.0", ContextPropertyType.INTEGER);
        expectRuntimeContextException(12L, ContextPropertyType.INTEGER);
        expectRuntimeContextException(new HashSet<String>(), ContextPropertyType.VERSION);
        try {
            // Converting a string to PATH throws UnsupportedOperationException, not
            // RuntimeContextException.
            convert("a,b", ContextPropertyType.PATH);
            fail("a string is not a path");
        } catch (UnsupportedOperationException expected) {
        }
        // the lenient converter logs and gives null
        assertNull(new ValueConverter().convert("12.0", ContextPropertyType.INTEGER));
    }

    private void expectRuntimeContextException(Object value, ContextPropertyType type) {
        try {
            convert(value, type);
            // fail throws an AssertionError, which the RuntimeContextException catch does not
            // take.
            fail(value + " converted to " + type);
        } catch (RuntimeContextException expected) {
        }
    }

    @Test
    public void versionMapsRoundTripWithOrWithoutTheName() {
        MapToVersionTranslator translator = new MapToVersionTranslator();
        // translateBack gives a map with a "name" entry plus the version's parts.
        Map<String, Object> map = translator.translateBack(new GenericVersion("17-beta2.1"));
        assertEquals("17-beta2.1", translator.translate(map).getName());
        map.remove("name");
        // Without the name, the version is rebuilt from the parts and still gives the full string
        // "17-beta2.1".
        assertEquals("17-beta2.1", translator.translate(map).getName());
        // from the parts, a modifier without a number is left out
        map = translator.translateBack(new GenericVersion("2-beta.0"));
        map.remove("name");
        // In 2-beta.0 the modifier beta has no number, so rebuilding from the parts gives "2.0".
        assertEquals("2.0", translator.translate(map).getName());
    }
}
