/*
 * Runs one shared processor over claim stores built as the host would build them, each holding a
 * user-agent request header. It checks the per-property claims written under taf:claim:context:,
 * the whole context map stored under CONTEXT_MAP_URI, and that a store without request headers is
 * refused. Other tests in the package reuse the two user agents, requestWith and claim.
 */
package com.jaldeza.context.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.api.ContextMap;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.web.WebClaims;

import java.net.URI;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The claim processor on claim stores as the host fills them: the request headers, preset context
 * claims and claims the adf translator names.
 */
public class ContextEngineClaimProcessorTest {

    /**
     * An iPhone Safari agent: expected browser Mobile Safari, os iOS, device iPhone, mobile true.
     */
    static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 12_1 like Mac OS X) AppleWebKit/605.1.15 "
            + "(KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1";
    /**
     * A Windows Chrome agent: expected browser Chrome, os Windows, mobile false.
     */
    static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36";

    /**
     * Created once in createProcessor and shared by every test of the class.
     */
    private static ContextEngineClaimProcessor processor;

    @BeforeClass
    public static void createProcessor() throws Exception {
        processor = new ContextEngineClaimProcessor();
    }

    static ClaimStore requestWith(String userAgent) {
        ClaimStore claimStore = new ClaimStore();
        // The headers claim maps a header name to an array of values; here the one user-agent
        // value.
        claimStore.put(WebClaims.REQUEST_HEADERS, Collections.singletonMap("user-agent", new String[] {userAgent}));
        return claimStore;
    }

    static Object claim(ClaimStore claimStore, String aspectAndProperty) {
        // For "os:model" this reads the claim taf:claim:context:os:model.
        return claimStore.get(URI.create("taf:claim:context:" + aspectAndProperty));
    }

    @Test
    public void resolvesPhoneAndDesktopIntoContextClaims() throws Exception {
        ClaimStore phone = requestWith(PHONE);
        processor.onRequestStart(phone);
        assertEquals("Mobile Safari", claim(phone, "browser:model"));
        assertEquals("iOS", claim(phone, "os:model"));
        assertEquals("iPhone", claim(phone, "device:model"));
        assertEquals(true, claim(phone, "device:mobile"));
        // The stored context map must agree with the per-property claims.
        ContextMap<?> contextMap = (ContextMap<?>) phone.get(CartridgeConstants.CONTEXT_MAP_URI);
        assertEquals("iOS", contextMap.get("os").get("model"));

        ClaimStore desktop = requestWith(DESKTOP);
        processor.onRequestStart(desktop);
        assertEquals("Chrome", claim(desktop, "browser:model"));
        assertEquals("Windows", claim(desktop, "os:model"));
        assertEquals(false, claim(desktop, "device:mobile"));
    }

    @Test
    public void presetContextClaimsAndAdfClaimsAreEvidence() throws Exception {
        ClaimStore claimStore = requestWith(DESKTOP);
        // A preset mobile flag on a desktop agent stays true after processing, so preset context
        // claims count as evidence.
        claimStore.put(URI.create("taf:claim:context:device:mobile"), true);
        // The screen width is given as the string "800" and is expected in the map as the integer
        // 800 under browser.displayWidth.
        claimStore.put(URI.create("taf:claim:browser:screenWidth"), "800");
        processor.onRequestStart(claimStore);
        assertEquals(true, claim(claimStore, "device:mobile"));
        ContextMap<?> contextMap = (ContextMap<?>) claimStore.get(CartridgeConstants.CONTEXT_MAP_URI);
        assertEquals(800, contextMap.get("browser").get("displayWidth"));
        // properties translated from adf claims are not written back as claims
        assertEquals(null, claim(claimStore, "browser:displayWidth"));
    }

    @Test
    public void requestWithoutHeadersIsRefused() throws Exception {
        try {
            // A store with no REQUEST_HEADERS claim at all.
            processor.onRequestStart(new ClaimStore());
            fail("resolved without request headers");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Request headers is required"));
        }
    }
}
