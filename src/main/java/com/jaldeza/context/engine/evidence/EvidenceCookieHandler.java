/*
 * Pulls the value of one named cookie out of the cookie header text stored under a given evidence
 * key. The public lookup delegates to a private search. That search reads the evidence item as a
 * string, parses it into cookies and returns the first one whose name matches. A missing item, a
 * blank header, a header that fails to parse and a header with no matching name all give null.
 */
package com.jaldeza.context.engine.evidence;

import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.common.net.HttpCookieParser;
import com.jaldeza.context.common.net.HttpCookieParser.Cookie;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EvidenceCookieHandler {

    private static final Logger LOG = LoggerFactory.getLogger(EvidenceCookieHandler.class);

    private EvidenceCookieHandler() {
        //helper class
    }

    /**
     * Returns null whenever the private search finds no cookie, so callers must handle null.
     */
    public static String getCookieValueFromEvidence(Evidence evidence, String evidenceKey, String cookieName) {
        Cookie cookie = getCookieFromEvidence(evidence, evidenceKey, cookieName);
        if (cookie != null) {
            return cookie.getValue();
        }

        return null;
    }

    private static Cookie getCookieFromEvidence(Evidence evidence, String evidenceKey, String cookieName) {
        String cookieHeader = null;
        // A key with no item leaves the header null, which skips parsing entirely.
        if (evidence.get(evidenceKey) != null) {
            cookieHeader = evidence.get(evidenceKey).getValueAsString();
        }
        LOG.debug("Processing cookie {}", cookieHeader);

        // Whitespace-only headers are treated like absent ones; for example "  " yields null
        // without parsing.
        if (cookieHeader != null && cookieHeader.trim().length() > 0) {
            List<Cookie> evidenceCookies = null;
            try {
                evidenceCookies = HttpCookieParser.parse(cookieHeader);
            } catch (IllegalArgumentException e) {
                LOG.debug("Ignoring cookie header {} since parse failed : {}", cookieHeader, e.getMessage());
                LOG.trace("Exception context for \"Ignoring cookie header\" DEBUG", e);
            }

            if (evidenceCookies != null) {
                for (Cookie evidenceCookie : evidenceCookies) {
                    // The name match is case-sensitive, and when a name appears more than once the
                    // first matching cookie wins.
                    if (evidenceCookie.getName().equals(cookieName)) {
                        return evidenceCookie;
                    }
                }
            }
        }
        return null;
    }

}
