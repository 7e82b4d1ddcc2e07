/*
 * Exercises the JEXL-backed expression engine on a map that holds browser.model "Firefox" and
 * browser.version "10.3". Before each test a new vocabulary, map and JEXL context are built, and
 * eval runs expressions against that context, so no test sees another test's changes. The cases
 * cover unknown names, version comparison, the type: and lang: helper namespaces, and malformed
 * expressions.
 */
package com.jaldeza.context.engine.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.engine.GenericContextMap;
import com.jaldeza.context.engine.NullAspect;
import com.jaldeza.context.engine.vocabulary.DefaultMutableContextVocabulary;
import com.jaldeza.context.engine.vocabulary.PersistableContextPropertyDefinition;

import org.apache.commons.jexl2.JexlContext;
import org.junit.Before;
import org.junit.Test;

public class JexlContextExpressionEngineTest {

    private final JexlContextExpressionEngine engine = new JexlContextExpressionEngine();
    private JexlContext context;

    @Before
    public void mapWithBrowser() throws Exception {
        DefaultMutableContextVocabulary vocabulary = new DefaultMutableContextVocabulary("test");
        vocabulary.put(new PersistableContextPropertyDefinition("browser", "model", ContextPropertyType.STRING));
        vocabulary.put(new PersistableContextPropertyDefinition("browser", "version", ContextPropertyType.VERSION));
        // Refresh runs after the puts and before the map is built, because ContextVocabularyTest
        // shows that definitions are not found until refresh.
        vocabulary.refresh();
        GenericContextMap map = new GenericContextMap(vocabulary);
        map.put("browser", "model", "Firefox");
        // The version is put as a string, and the comparisons below treat it as version 10.3, so
        // the map converts the value by its VERSION type.
        map.put("browser", "version", "10.3");
        context = engine.getOrCreateJexlContext(map);
    }

    private Object eval(String expression) {
        return engine.evaluate(context, expression);
    }

    @Test
    public void unknownNamesChainToNullAspect() {
        assertEquals("Firefox", eval("browser.model"));
        // An aspect missing from the map gives the NullAspect singleton, and names chained onto it
        // give the same instance, so a deep path does not throw.
        assertSame(NullAspect.getInstance(), eval("device.vendor.name"));
        assertEquals(false, eval("device.model == 'Firefox'"));
        // A missing property on an aspect that exists gives null, not NullAspect.
        assertNull(eval("browser.vendor"));
    }

    @Test
    public void versionsComparePartByPartOnEitherSide() {
        assertEquals(true, eval("browser.version > 9"));
        // Parts compare as numbers: 3 < 10, so 10.3 < 10.10 even though the strings sort the other
        // way.
        assertEquals(true, eval("browser.version < '10.10'"));
        // A missing trailing part counts as zero, so 10.3 equals 10.3.0.
        assertEquals(true, eval("browser.version == '10.3.0'"));
        assertEquals(true, eval("'10.4' > browser.version"));
        assertEquals(false, eval("browser.version >= 11"));
    }

    @Test
    public void typeAndLangHelpersAreCallable() {
        assertEquals(new GenericVersion("2.1"), eval("type:asVersion(2.1)"));
        assertEquals(true, eval("type:asVersion('10.10') > browser.version"));
        assertEquals("none", eval("lang:ifNull(browser.vendor, 'none')"));
    }

    @Test
    public void aBadExpressionGivesNull() {
        // Both an incomplete expression and an assignment give null instead of throwing.
        assertNull(eval("browser.model =="));
        assertNull(eval("model = 'x'"));
    }
}
