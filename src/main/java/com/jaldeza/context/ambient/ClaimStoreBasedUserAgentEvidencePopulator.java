/*
 * Copies the first "user-agent" header value into an evidence builder with origin "http", and logs
 * the headers at debug level.
 */
package com.jaldeza.context.ambient;

import com.jaldeza.context.api.resolution.EvidenceBuilder;
import com.tridion.ambientdata.claimstore.ClaimStore;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds header values for "user-agent" to the evidence builder.
 */
public class ClaimStoreBasedUserAgentEvidencePopulator {

    private static final Logger LOG = LoggerFactory.getLogger(ClaimStoreBasedUserAgentEvidencePopulator.class);

    /**
     * Adds the user agent to the evidence builder.
     * Uses the first user agent in the header values.
     */
    public void populate(EvidenceBuilder evidenceBuilder, Map<String, String[]> headers,
                         final ClaimStore claimStore) {
        String userAgentEvidenceAsString = null;
        String origin = null;
        // The key is looked up exactly as "user-agent".
        String[] userAgents = headers.get("user-agent");
        logHeadersAndUserAgents(headers, userAgents);
        // A null or empty array leaves the builder untouched. With several values, for example
        // {"A", "B"}, only "A" becomes evidence.
        if (userAgents != null && userAgents.length > 0) {
            userAgentEvidenceAsString = userAgents[0];
            origin = "http";
        }
        // A null first entry also lands here, so evidence is only added with a non-null value and
        // the origin "http".
        if (userAgentEvidenceAsString == null) {
            LOG.debug("No user agent evidence found");
        } else {
            LOG.debug("Setting user agent evidence : {} with origin {}", userAgentEvidenceAsString, origin);
            evidenceBuilder.with("user-agent", userAgentEvidenceAsString, origin);
        }
    }

    private void logHeadersAndUserAgents(final Map<String, String[]> headers, final String[] userAgents) {
        // Guarded so that the per-value loop is skipped when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("HTTP headers {}", headers);
            if (userAgents == null) {
                LOG.debug("No user agent found");
            } else {
                for (String userAgent : userAgents) {
                    LOG.debug("User Agent {}", userAgent);
                }
            }
        }
    }
}
