/*
 * Plays the TCDL engine's part (not served by any registry) for this project's tags. At publish time it
 * runs the transformers on a TCDL eval and if tag for the target languages "jsp" and "dotnet" and prints
 * the markup and the dependencies they ask for. At request time it runs the renderers over the claim
 * store of a phone's and a desktop's request, which the context engine cartridge's claim processor filled
 * (as com.tridion.ambientdata.example.ClaimProcessorExample does), and prints what they render: the host
 * calls doStartTag, keeps the body when it returns 0 and drops it otherwise, then calls doEndTag.
 */
package com.tridion.tcdl.example;

import com.jaldeza.context.ambient.ContextEngineClaimProcessorConfigProvider;
import com.jaldeza.context.renderer.EvalTagRenderer;
import com.jaldeza.context.renderer.IfTagRenderer;
import com.jaldeza.context.transformer.EvalTagTransformer;
import com.jaldeza.context.transformer.IfTagTransformer;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.processing.AbstractClaimProcessor;
import com.tridion.ambientdata.web.WebClaims;
import com.tridion.tcdl.OutputDocument;
import com.tridion.tcdl.Tag;
import com.tridion.tcdl.TagHandler;
import com.tridion.tcdl.TagRenderer;
import com.tridion.tcdl.TransformContext;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TcdlExample {

    private static final String[] USER_AGENTS = {
        "Mozilla/5.0 (iPhone; CPU iPhone OS 12_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36"
    };

    private static final SimpleTag EVAL = new SimpleTag("eval", "device.model", "");
    private static final SimpleTag IF = new SimpleTag("if", "device.mobile", "<p>Mobile layout</p>");

    private TcdlExample() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Publish time (transformers):");
        for (String language : new String[] {"jsp", "dotnet"}) {
            transform(new EvalTagTransformer(), EVAL, language);
            transform(new IfTagTransformer(), IF, language);
        }

        AbstractClaimProcessor processor = new ContextEngineClaimProcessorConfigProvider()
                .getClaimProcessorDefinition(URI.create("taf:claimprocessor:context")).createProcessor();
        System.out.println();
        System.out.println("Request time (renderers):");
        for (String userAgent : USER_AGENTS) {
            ClaimStore claimStore = new ClaimStore();
            claimStore.put(WebClaims.REQUEST_HEADERS, Collections.singletonMap("user-agent", new String[] {userAgent}));
            AmbientDataContext.setCurrentClaimStore(claimStore);
            try {
                processor.onRequestStart(claimStore);
                System.out.println("  " + userAgent);
                render(new EvalTagRenderer(), EVAL);
                render(new IfTagRenderer(), IF);
            } finally {
                AmbientDataContext.setCurrentClaimStore(null);
            }
        }
    }

    private static void transform(TagHandler handler, SimpleTag tag, String language) throws Exception {
        SimpleDocument document = new SimpleDocument();
        TransformContext context = (name, defaultValue) -> "tcdl.target.language".equals(name) ? language : defaultValue;
        handler.doStartTag(tag, new StringBuffer(tag.body), context, document);
        String markup = handler.doEndTag(tag, new StringBuffer(tag.body), context, document);
        System.out.println("  " + language + ": " + tag + " -> " + markup
                + (document.dependencies.isEmpty() ? "" : "  dependencies " + document.dependencies));
    }

    private static void render(TagRenderer renderer, SimpleTag tag) throws Exception {
        SimpleDocument document = new SimpleDocument();
        TransformContext context = (name, defaultValue) -> defaultValue;
        int start = renderer.doStartTag(tag, new StringBuffer(tag.body), context, document);
        StringBuffer body = new StringBuffer(start == 0 ? tag.body : "");
        System.out.println("    " + tag + " -> '" + renderer.doEndTag(tag, body, context, document) + "'");
    }

    /** A tcdl: tag with an expression attribute and a body. */
    private static final class SimpleTag implements Tag {
        private final String name;
        private final String expression;
        private final String body;

        SimpleTag(String name, String expression, String body) {
            this.name = name;
            this.expression = expression;
            this.body = body;
        }

        @Override
        public String getAttribute(String attributeName, String defaultValue) {
            return "expression".equals(attributeName) ? expression : defaultValue;
        }

        @Override
        public String getNamespace() {
            return "tcdl";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "<tcdl:" + name + " expression=\"" + expression + "\">" + body + "</tcdl:" + name + ">";
        }
    }

    /** The output page: keeps each dependency once, under its key. */
    private static final class SimpleDocument implements OutputDocument {
        private final Map<String, String> dependencies = new LinkedHashMap<>();

        @Override
        public void ensureDependency(String key, String value) {
            dependencies.put(key, value);
        }
    }
}
