/*
 * Runs the eval and if tag handlers on a mock page context. phoneRequest from
 * ExpressionRendererTest sets a current claim store for an iOS request, and the tags evaluate
 * their expressions on its context map. The claim store is cleared after each test. The second
 * test puts a plain string under the context-map claim and expects a ClassCastException.
 */
package com.jaldeza.context.extensions.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldeza.context.ambient.CartridgeConstants;
import com.jaldeza.context.renderer.ExpressionRendererTest;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;

import javax.servlet.jsp.tagext.Tag;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * The JSP tags evaluate their expression on the context map of the current claim store.
 */
public class TagHandlerTest {

    private final MockPageContext pageContext = new MockPageContext();

    /**
     * The page context and the expression must be set before doStartTag, whose return value says
     * whether the body is included.
     */
    private int start(AbstractTagHandler tag, String expression) throws Exception {
        tag.setPageContext(pageContext);
        tag.setExpression(expression);
        return tag.doStartTag();
    }

    private String page() throws Exception {
        // Whatever the eval tag wrote is read back from the mock response.
        return ((MockHttpServletResponse) pageContext.getResponse()).getContentAsString();
    }

    @After
    public void endRequest() {
        // The current claim store lives outside the test instance, so it is cleared after each
        // test.
        AmbientDataContext.setCurrentClaimStore(null);
    }

    @Test
    public void evalPrintsAndIfIncludesTheBodyWhenTrue() throws Exception {
        ExpressionRendererTest.phoneRequest();
        // Eval prints the value and never includes a body.
        assertEquals(Tag.SKIP_BODY, start(new EvalTagHandler(), "os.model"));
        assertEquals("iOS", page());
        assertEquals(Tag.EVAL_BODY_INCLUDE, start(new IfTagHandler(), "device.mobile"));
        assertEquals(Tag.SKIP_BODY, start(new IfTagHandler(), "device.tablet"));
        // A malformed expression skips the body, just as a false one does.
        assertEquals(Tag.SKIP_BODY, start(new IfTagHandler(), "device.mobile =="));
    }

    @Test
    public void aClaimThatIsNoContextMapFails() throws Exception {
        ClaimStore claimStore = new ClaimStore();
        claimStore.put(CartridgeConstants.CONTEXT_MAP_URI, "not a context map");
        AmbientDataContext.setCurrentClaimStore(claimStore);
        try {
            start(new IfTagHandler(), "device.mobile");
            fail("evaluated without a context map");
        } catch (RuntimeException e) {
            // A ClassCastException shows the handler casts the claim without checking its type.
            assertTrue(e instanceof ClassCastException);
        }
    }
}
