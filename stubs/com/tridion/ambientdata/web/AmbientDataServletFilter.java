/*
 * Stand-in for the servlet filter with which the ambient-data framework (not served by any registry) hosts
 * claim processors in a web application. Per request it makes a claim store holding the request headers
 * (claim WebClaims.REQUEST_HEADERS: Map<String, String[]> keyed by lower-case header name), makes it current
 * for AmbientDataContext and WebContext, and runs the claim processor at the request start.
 * The processor is the one named by the definition of the config provider given as init-param
 * "claimProcessorConfigProvider" (a class name), for the claim processor URI of init-param
 * "claimProcessorUri" (default "taf:claimprocessor:context").
 */
package com.tridion.ambientdata.web;

import com.tridion.ambientdata.AmbientDataConfig;
import com.tridion.ambientdata.AmbientDataContext;
import com.tridion.ambientdata.AmbientDataException;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.processing.AbstractClaimProcessor;
import com.tridion.ambientdata.processing.ClaimProcessorConfigProvider;
import com.tridion.ambientdata.processing.ClaimProcessorDefinition;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AmbientDataServletFilter implements Filter {

    private AbstractClaimProcessor claimProcessor;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String providerClassName = filterConfig.getInitParameter("claimProcessorConfigProvider");
        String processorUri = filterConfig.getInitParameter("claimProcessorUri");
        try {
            ClaimProcessorConfigProvider provider = (ClaimProcessorConfigProvider) Class.forName(providerClassName)
                    .getConstructor().newInstance();
            ClaimProcessorDefinition definition = provider.getClaimProcessorDefinition(
                    URI.create(processorUri == null ? "taf:claimprocessor:context" : processorUri));
            AmbientDataContext.setAmbientDataConfig(new AmbientDataConfig(definition.getRequestStartSpec().getOutputClaims()));
            claimProcessor = definition.createProcessor();
        } catch (ReflectiveOperationException | AmbientDataException | RuntimeException e) {
            throw new ServletException("Cannot load the claim processor of " + providerClassName, e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        ClaimStore claimStore = new ClaimStore();
        claimStore.put(WebClaims.REQUEST_HEADERS, getHeaders((HttpServletRequest) request));
        AmbientDataContext.setCurrentClaimStore(claimStore);
        try {
            claimProcessor.onRequestStart(claimStore);
            chain.doFilter(request, response);
        } catch (AmbientDataException e) {
            throw new ServletException(e);
        } finally {
            AmbientDataContext.setCurrentClaimStore(null);
        }
    }

    private static Map<String, String[]> getHeaders(HttpServletRequest request) {
        Map<String, String[]> headers = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name.toLowerCase(Locale.ENGLISH),
                    Collections.list(request.getHeaders(name)).toArray(new String[0]));
        }
        return headers;
    }

    @Override
    public void destroy() {
        claimProcessor = null;
    }
}
