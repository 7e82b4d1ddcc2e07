/*
 * Calls doEndTag of EvalTagTransformer and IfTagTransformer with a fixed tag whose expression is
 * device.mobile. A lambda context supplies the target language for every lookup, and an
 * OutputDocument lambda records dependencies in a map. The tests check the markup for jsp and
 * dotnet and the exception for anything else. JUnit creates a new instance per test, so the
 * dependencies map starts empty in each test.
 */
package com.jaldeza.context.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tridion.tcdl.OutputDocument;
import com.tridion.tcdl.TCDLTransformerException;
import com.tridion.tcdl.Tag;
import com.tridion.tcdl.TagHandler;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The transformers rewrite TCDL eval/if tags into the context taglib's JSP tags or the .NET controls.
 */
public class ExpressionTagTransformerTest {

    private final Map<String, String> dependencies = new HashMap<>();
    /**
     * Method reference to put: each dependency the transformer adds is stored as a key and value
     * in the map.
     */
    private final OutputDocument document = dependencies::put;
    private final Tag tag = new Tag() {
        public String getAttribute(String name, String defaultValue) {
            return "expression".equals(name) ? "device.mobile" : defaultValue;
        }

        public String getNamespace() {
            return "tcdl";
        }

        public String getName() {
            return "x";
        }
    };

    private String transform(TagHandler handler, String body, Object language) throws TCDLTransformerException {
        // The lambda ignores the name and default it is asked for and returns the given language
        // for any lookup.
        return handler.doEndTag(tag, new StringBuffer(body), (name, defaultValue) -> language, document);
    }

    @Test
    public void jspTagsUseTheTaglib() throws Exception {
        assertEquals("<context:eval expression=\"device.mobile\"/>", transform(new EvalTagTransformer(), "", "jsp"));
        assertEquals("<context:if expression=\"device.mobile\">b</context:if>", transform(new IfTagTransformer(), "b", "jsp"));
        // Only the jsp output registers the taglib directive, under the key tcdl.firstline.
        assertEquals("<%@taglib prefix=\"context\" uri=\"http://context.jaldeza.com/taglib\"%>", dependencies.get("tcdl.firstline"));
    }

    @Test
    public void dotnetTagsRunAtTheServer() throws Exception {
        assertEquals("<context:Eval expression=\"device.mobile\" runat=\"server\">b</context:Eval>", transform(new EvalTagTransformer(), "b", "dotnet"));
        assertEquals("<context:If expression=\"device.mobile\" runat=\"server\"></context:If>", transform(new IfTagTransformer(), "", "dotnet"));
        // The dotnet output registers no dependency.
        assertTrue(dependencies.isEmpty());
    }

    @Test
    public void otherLanguagesFail() {
        // The language match is case-sensitive, so "JSP" fails, and a non-string value also fails.
        // The message names the tag as namespace:name.
        for (Object language : new Object[] {"JSP", 1}) {
            try {
                transform(new IfTagTransformer(), "", language);
                fail("transformed into " + language);
            } catch (TCDLTransformerException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("tag='tcdl:x'"));
            }
        }
    }
}
