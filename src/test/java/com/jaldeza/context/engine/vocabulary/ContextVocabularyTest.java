/*
 * Builds small vocabularies of boolean properties under aspect x. It checks how refresh orders
 * them by requires and implies, that it rejects dependency loops, that unknown and repeated names
 * fail, and how a ContextVocabularyMap merges vocabularies. Two tests run a SimpleContextEngine
 * over such a vocabulary: one shows that resolution fails on a property the vocabulary lacks, the
 * other that requires and implies override expression results. The bool and vocabulary helpers are
 * shared by all tests, and vocabulary refreshes only after all of its puts.
 */
package com.jaldeza.context.engine.vocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.ContextVocabulary;
import com.jaldeza.context.api.definition.ContextPropertyDefinition;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.api.definition.GenericContextPropertyName;
import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.engine.SimpleContextEngine;
import com.jaldeza.context.engine.expressions.ExpressionResolver;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextBootstrapConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextExpressionResolverConfiguration;
import com.jaldeza.context.engine.useragent.UserAgentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ua_parser.Parser;

public class ContextVocabularyTest {

    private static PersistableContextPropertyDefinition bool(String name, String expression, String requires, String implies) {
        // Every definition gets aspect x and the same last argument, 50, so definitions differ
        // only in name, expression and dependencies.
        PersistableContextPropertyDefinition definition =
                new PersistableContextPropertyDefinition("x", name, ContextPropertyType.BOOLEAN, expression, 50);
        // Null means no dependency; otherwise the value is one qualified name such as "x.mobile".
        if (requires != null) {
            definition.setRequires(Arrays.asList(requires));
        }
        if (implies != null) {
            definition.setImplies(Arrays.asList(implies));
        }
        return definition;
    }

    private static DefaultMutableContextVocabulary vocabulary(String id, PersistableContextPropertyDefinition... definitions)
            throws VocabularyException {
        DefaultMutableContextVocabulary vocabulary = new DefaultMutableContextVocabulary(id);
        for (PersistableContextPropertyDefinition definition : definitions) {
            vocabulary.put(definition);
        }
        // Refresh runs once, after every definition is put, so the ordering and the loop check see
        // the whole set.
        vocabulary.refresh();
        return vocabulary;
    }

    private static List<String> names(ContextVocabulary vocabulary) {
        List<String> names = new ArrayList<>();
        for (ContextPropertyDefinition definition : vocabulary.getPropertyDefinitions()) {
            // Names are collected in the vocabulary's order in the form "aspect.name".
            names.add(definition.getName().getAspectQualifiedName());
        }
        return names;
    }

    @Test
    public void refreshPutsRequiredAndImplyingPropertiesFirst() throws Exception {
        ContextVocabulary vocabulary = vocabulary("v", bool("tablet", null, "x.mobile", null), bool("mobile", null, null, null),
                bool("phone", null, null, "x.mobile"), bool("robot", null, null, null));
        // Tablet requires mobile and phone implies mobile, so phone comes before mobile and mobile
        // before tablet; robot has no dependency and comes last.
        assertEquals(Arrays.asList("x.phone", "x.mobile", "x.tablet", "x.robot"), names(vocabulary));
    }

    @Test
    public void dependencyLoopsAreRejected() throws Exception {
        // Each row gives a's requires, a's implies, b's requires and b's implies: in the first row
        // a and b require each other, in the second each implies the other.
        for (String[] loop : new String[][]{{"x.b", null, "x.a", null}, {null, "x.b", null, "x.a"}}) {
            try {
                vocabulary("v", bool("a", null, loop[0], loop[1]), bool("b", null, loop[2], loop[3]));
                fail("loop not found");
            } catch (VocabularyException expected) {
                // The message is passed to assertTrue so that a failure shows it.
                assertTrue(expected.getMessage(), expected.getMessage().contains("loop"));
            }
        }
    }

    @Test
    public void unknownAndRepeatedNamesAreErrors() throws Exception {
        DefaultMutableContextVocabulary vocabulary = vocabulary("v", bool("mobile", null, null, null));
        try {
            vocabulary.findPropertyDefinition(new GenericContextPropertyName("os", "model"));
            fail();
        } catch (VocabularyException expected) {
            // The message lists the available aspects, and this vocabulary has only x.
            assertTrue(expected.getMessage(), expected.getMessage().contains("Available aspects are x"));
        }
        try {
            // Putting a second definition under a name that is already present throws.
            vocabulary.put(bool("mobile", null, null, null));
            fail();
        } catch (VocabularyException expected) {
        }
        // a resolver setting a property that the vocabulary lacks fails the resolution
        UserAgentResolver userAgentResolver = new UserAgentResolver();
        userAgentResolver.setUaParser(new Parser());
        try {
            // The user-agent resolver sets browser properties that this vocabulary does not
            // define, and the exception names browser.version.
            new SimpleContextEngine(vocabulary, userAgentResolver).resolve(EvidenceBuilder.withUserAgent("Mozilla/5.0 Firefox/115.0"));
            fail();
        } catch (ResolverException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("browser.version"));
        }
    }

    @Test
    public void aMapKeepsTheBaseDefinitionsAndAddsOthersOnRefresh() throws Exception {
        // The base vocabulary defines x.mobile with the expression "true"; the custom one
        // redefines it as "false" and adds x.watch.
        ContextVocabularyMap map = new ContextVocabularyMap(vocabulary("base", bool("mobile", "true", null, null)), "map");
        map.put(vocabulary("custom", bool("mobile", "false", null, null), bool("watch", null, null, null)));
        try {
            // A vocabulary that has been put into the map stays invisible until refresh.
            map.findPropertyDefinition(new GenericContextPropertyName("x", "watch"));
            fail("found before refresh");
        } catch (VocabularyException expected) {
        }
        map.refresh();
        // The base definition wins, so mobile keeps the expression "true".
        assertEquals("true", map.findPropertyDefinition(new GenericContextPropertyName("x", "mobile")).getExpression());
        // Mobile is listed once although both vocabularies define it.
        assertEquals(Arrays.asList("x.mobile", "x.watch"), names(map));
    }

    @Test
    public void requiresAndImpliesDecideExpressionResults() throws Exception {
        // From the expressions alone, phone, tablet and watch are true, and mobile and robot are
        // false.
        ContextVocabulary vocabulary = vocabulary("v", bool("phone", "true", null, "x.mobile"), bool("mobile", "false", null, null),
                bool("tablet", "true", "x.mobile", null), bool("watch", "true", "x.robot", null), bool("robot", "false", null, null));
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                BeansSdlContextBootstrapConfiguration.class, BeansSdlContextExpressionResolverConfiguration.class)) {
            ContextMap map = new SimpleContextEngine(vocabulary, context.getBean(ExpressionResolver.class))
                    .resolve(new EvidenceBuilder().build());
            // Phone is true and implies mobile, so mobile becomes true despite its "false"
            // expression.
            assertEquals(true, map.get("x").get("mobile"));
            // Tablet requires mobile, which is now true, so tablet keeps its true result.
            assertEquals(true, map.get("x").get("tablet"));
            // Watch requires robot, which is false, so watch is false despite its "true"
            // expression.
            assertEquals(false, map.get("x").get("watch"));
        }
    }
}
