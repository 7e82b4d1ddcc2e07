/*
 * Checks end-to-end resolution of two real user-agent strings against the expected browser, os and
 * device properties. One Spring context and one engine are built before any test runs and closed
 * after all of them, so every test shares them and must not change their state. Each test goes
 * through resolve, which wraps the string as evidence, and then reads the returned map by aspect
 * name and then by property name.
 */
package com.jaldeza.context.engine;

import static org.junit.Assert.assertEquals;

import com.jaldeza.context.api.ContextMap;
import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.engine.expressions.ExpressionResolver;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextBootstrapConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextExpressionResolverConfiguration;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextRepositoryLoading;
import com.jaldeza.context.engine.repository.configuration.BeansSdlContextUaParserConfiguration;
import com.jaldeza.context.engine.useragent.UserAgentResolver;
import com.jaldeza.context.engine.vocabulary.ContextVocabularyFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Resolves user agents with the engine's own Spring configurations (no repository): the default
 * vocabulary from the classpath, the UserAgentResolver over uap-java, the DefaultResolver that the
 * engine adds and the ExpressionResolver over the vocabulary's expressions.
 */
public class UserAgentResolutionTest {

    private static AnnotationConfigApplicationContext context;
    private static SimpleContextEngine engine;

    @BeforeClass
    public static void createEngine() throws Exception {
        context = new AnnotationConfigApplicationContext(BeansSdlContextBootstrapConfiguration.class,
                BeansSdlContextRepositoryLoading.class, BeansSdlContextUaParserConfiguration.class,
                BeansSdlContextExpressionResolverConfiguration.class);
        // The engine is assembled by hand from three beans of the context: the factory's default
        // vocabulary, the user-agent resolver and the expression resolver.
        engine = new SimpleContextEngine(context.getBean(ContextVocabularyFactory.class).createDefaultVocabulary(),
                context.getBean(UserAgentResolver.class), context.getBean(ExpressionResolver.class));
    }

    @AfterClass
    public static void close() {
        // Releases the Spring beans once all tests have run; the engine still holds its references
        // but is not used after this.
        context.close();
    }

    private static ContextMap resolve(String userAgent) throws Exception {
        // Every test resolves through here, so the evidence carries the user agent and nothing
        // else.
        return engine.resolve(EvidenceBuilder.withUserAgent(userAgent));
    }

    @Test
    public void iPhoneSafariIsAMobileIos() throws Exception {
        ContextMap map = resolve("Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_1 like Mac OS X) AppleWebKit/603.1.30"
                + " (KHTML, like Gecko) Version/10.0 Mobile/14E304 Safari/602.1");
        assertEquals("Mobile Safari", map.get("browser").get("model"));
        // Versions are compared as GenericVersion objects, not as strings, so "10.0" must give a
        // version equal to the one the resolver builds.
        assertEquals(new GenericVersion("10.0"), map.get("browser").get("version"));
        assertEquals("iOS", map.get("os").get("model"));
        // The agent writes the OS version with underscores, 10_3_1, and the test expects the
        // dotted version 10.3.1 back.
        assertEquals(new GenericVersion("10.3.1"), map.get("os").get("version"));
        assertEquals("iPhone", map.get("device").get("model"));
        assertEquals(true, map.get("device").get("mobile"));
        assertEquals(false, map.get("device").get("tablet"));
        assertEquals(false, map.get("device").get("robot"));
        // a property no resolver sets has its vocabulary default
        assertEquals(true, map.get("browser").get("cookieSupport"));
        // Compared with an int, so the default width must come back as an Integer with value 0.
        assertEquals(0, map.get("browser").get("displayWidth"));
    }

    @Test
    public void desktopFirefoxIsNotMobile() throws Exception {
        ContextMap map = resolve("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0");
        assertEquals("Firefox", map.get("browser").get("model"));
        // Only the major part is checked, so the test holds whatever minor parts the resolver
        // reports; here 115.0 gives 115.
        assertEquals(115, ((GenericVersion) map.get("browser").get("version")).getMajorVersion().intValue());
        assertEquals("Windows", map.get("os").get("model"));
        // A desktop agent with no device token is expected to give the model "Other" rather than
        // null.
        assertEquals("Other", map.get("device").get("model"));
        assertEquals(false, map.get("device").get("mobile"));
        assertEquals(false, map.get("device").get("tablet"));
    }
}
