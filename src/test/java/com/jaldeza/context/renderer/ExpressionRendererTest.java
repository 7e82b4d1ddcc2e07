/*
 * Checks EvalTagRenderer and IfTagRenderer against a claim store that ContextEngineClaimProcessor
 * filled from the user-agent header of a simulated phone request. Each test sets the current store
 * itself, and endRequest clears it afterwards so no test sees another test's store.
 */
package com.jaldeza.context.renderer;

import static org.junit.Assert.assertEquals;

import com.jaldeza.context.ambient.CartridgeConstants;
import com.jaldeza.context.ambient.ContextEngineClaimProcessor;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.web.WebClaims;
import com.tridion.tcdl.Tag;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The renderers evaluate the expression attribute on the context map of the current claim store.
 */
public class ExpressionRendererTest {

    static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 12_1 like Mac OS X) AppleWebKit/605.1.15 "
            + "(KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1";

    private final EvalTagRenderer eval = new EvalTagRenderer();
    private final IfTagRenderer ifRenderer = new IfTagRenderer();

    /** Makes the claim store of a phone's request current, as the ambient-data host does. */
    public static void phoneRequest() throws Exception {
        // The request headers claim maps the lowercase header name to an array of values.
        // onRequestStart resolves the context map into the store before the store is made current.
        ClaimStore claimStore = new ClaimStore();
        claimStore.put(WebClaims.REQUEST_HEADERS, Collections.singletonMap("user-agent", new String[] {PHONE}));
        new ContextEngineClaimProcessor().onRequestStart(claimStore);
        AmbientDataContext.setCurrentClaimStore(claimStore);
    }

    /**
     * The tag answers only the expression attribute; any other attribute gets the caller's
     * default.
     */
    private static Tag tag(String expression) {
        return new Tag() {
            public String getAttribute(String name, String defaultValue) {
                return "expression".equals(name) ? expression : defaultValue;
            }

            public String getNamespace() {
                return "tcdl";
            }

            public String getName() {
                return "x";
            }
        };
    }

    @After
    public void endRequest() {
        AmbientDataContext.setCurrentClaimStore(null);
    }

    @Test
    public void valueAndConditionComeFromTheContextMap() throws Exception {
        phoneRequest();
        // The evaluated value is written in front of the body text, so "!" becomes the device
        // model followed by "!".
        assertEquals("iPhone!", eval.doEndTag(tag("device.model"), new StringBuffer("!"), null, null));
        // doStartTag gives 0 when the condition holds, and 1 when it is false or names a property
        // the map lacks.
        assertEquals(0, ifRenderer.doStartTag(tag("device.mobile && os.model == 'iOS'"), null, null, null));
        assertEquals(1, ifRenderer.doStartTag(tag("device.tablet"), null, null, null));
        assertEquals(1, ifRenderer.doStartTag(tag("device.unknown"), null, null, null));
        // doEndTag of the if renderer returns the body unchanged, even for a false condition.
        assertEquals("b", ifRenderer.doEndTag(tag("device.tablet"), new StringBuffer("b"), null, null));
    }

    @Test
    public void withoutAContextMapOnlyTheBodyRenders() throws Exception {
        // With no current store, or with a value under the context map claim that is not a context
        // map, eval returns only the body and a plain true condition still gives 1.
        assertEquals("!", eval.doEndTag(tag("device.model"), new StringBuffer("!"), null, null));
        ClaimStore claimStore = new ClaimStore();
        claimStore.put(CartridgeConstants.CONTEXT_MAP_URI, "not a context map");
        AmbientDataContext.setCurrentClaimStore(claimStore);
        assertEquals("!", eval.doEndTag(tag("device.model"), new StringBuffer("!"), null, null));
        assertEquals(1, ifRenderer.doStartTag(tag("true"), null, null, null));
    }
}
