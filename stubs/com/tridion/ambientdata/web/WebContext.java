/*
 * Stand-in for com.tridion.ambientdata.web.WebContext of the ambient-data framework (not served by any
 * registry), written from this project's callers (renderer.AbstractExpressionRenderer, extensions.taglib's
 * AbstractTagHandler): the claim store of the web request the current thread handles, the one that
 * AmbientDataServletFilter made current.
 */
package com.tridion.ambientdata.web;

import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;

public final class WebContext {

    private WebContext() {
    }

    public static ClaimStore getCurrentClaimStore() {
        return AmbientDataContext.getCurrentClaimStore();
    }
}
