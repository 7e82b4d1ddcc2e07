/*
 * Fills a context map with browser, operating system and device information parsed from the
 * request's "user-agent" evidence by the ua-parser Parser. enhance parses once, then writes
 * browser version and model, OS version and model, and device model through setProperty. Each
 * value is tagged with source "server" and the resolver's class name. Each family has its own base
 * trust, dropped to 2 when the parser reports "Other", and versions are written only when a major
 * number is present. The parser comes from Spring injection or setUaParser and must be set before
 * enhance runs.
 */
package com.jaldeza.context.engine.useragent;

import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.api.resolution.Evidence;
import com.jaldeza.context.api.resolution.EvidenceItem;
import com.jaldeza.context.api.types.GenericVersion;
import com.jaldeza.context.api.types.Version;
import com.jaldeza.context.engine.AbstractContextResolver;
import com.jaldeza.context.engine.DefaultNamespace;
import com.jaldeza.context.internal.api.mutable.MutableContextMap;

import org.springframework.beans.factory.annotation.Autowired;

import ua_parser.Client;
import ua_parser.Parser;

/**
 * UserAgentResolver uses ua-parser to detect browser, os and device.
 */
public class UserAgentResolver extends AbstractContextResolver {

    /**
     * Default trust for the device result of the User-Agent-Resolver.
     */
    private static final int DEFAULT_USER_AGENT_RESOLVER_DEVICE_TRUST = 50;
    /**
     * Default trust for the result of the User-Agent-Resolver.
     */
    private static final int DEFAULT_USER_AGENT_RESOLVER_TRUST = 80;
    /**
     * Default trust for the result of the User-Agent for the Browser.
     */
    private static final int DEFAULT_USER_AGENT_RESOLVER_BROWSER_TRUST = 80;
    /**
     * Trust for values the parser reports as "Other".
     */
    private static final int DEFAULT_USER_AGENT_RESOLVER_UNKNOWN_TRUST = 2;


    /**
     * Shared by all enhance calls on this resolver; it stays null if neither injection nor the
     * setter supplied it.
     */
    @Autowired
    private Parser uaParser;



    /**
     * Instantiates a new user agent resolver.
     *
     *
     * @throws ResolverException the resolver exception
     */
    public UserAgentResolver() throws ResolverException {
    }

    @Override
    public void enhance(MutableContextMap contextMap, Evidence evidence) throws ResolverException {
        String source = "server";
        // getSimpleName of the runtime class, so a subclass records its own name.
        String resolverName = this.getClass().getSimpleName();

        String userAgentString;

        EvidenceItem userAgentEvidence = evidence.get("user-agent");

        // Without user-agent evidence nothing is written; with evidence whose value is null, only
        // the parse message is recorded.
        if (userAgentEvidence != null) {

            userAgentString = userAgentEvidence.getValueAsString();

            contextMap.processMessage("Parsing with user agent : " + userAgentString);
            if (userAgentString != null) {
                Client client = uaParser.parse(userAgentString);
                contextMap.processMessage("UA Resolver browser " + client.userAgent.family + " " + client.userAgent.major);

                String browser = client.userAgent.family;
                String os = client.os.family;
                String device = client.device.family;

                // Browser trust is 80, or 2 when the family is "Other"; the browser version is
                // written with the same trust as the model.
                int browserTrust = DEFAULT_USER_AGENT_RESOLVER_BROWSER_TRUST;
                if ("Other".equals(browser)) {
                    browserTrust = DEFAULT_USER_AGENT_RESOLVER_UNKNOWN_TRUST;

                }

                // Minor and patch are passed as the parser gives them; a missing major skips the
                // version property entirely.
                if (client.userAgent.major != null) {
                    Version browserVersion = new GenericVersion(client.userAgent.major, client.userAgent.minor, client.userAgent.patch);
                    setProperty(contextMap, DefaultNamespace.BROWSER_VERSION_PROPERTY_NAME, browserVersion, browserTrust, source, resolverName);
                }

                setProperty(contextMap, DefaultNamespace.BROWSER_MODEL_PROPERTY_NAME, browser, browserTrust, source, resolverName);

                int osTrust = DEFAULT_USER_AGENT_RESOLVER_TRUST;
                if ("Other".equals(os)) {
                    osTrust = DEFAULT_USER_AGENT_RESOLVER_UNKNOWN_TRUST;

                }
                if (client.os.major != null) {
                    Version osVersion = new GenericVersion(client.os.major, client.os.minor, client.os.patch);
                    setProperty(contextMap, DefaultNamespace.OS_VERSION_PROPERTY_NAME, osVersion, osTrust, source, resolverName);
                }

                setProperty(contextMap, DefaultNamespace.OS_MODEL_PROPERTY_NAME, os, osTrust, source, resolverName);

                // Device trust is 50, below the 80 used for browser and OS, and also drops to 2
                // for "Other"; no device version is written.
                int deviceTrust = DEFAULT_USER_AGENT_RESOLVER_DEVICE_TRUST;

                if ("Other".equals(device)) {
                    deviceTrust = DEFAULT_USER_AGENT_RESOLVER_UNKNOWN_TRUST;

                }

                setProperty(contextMap, DefaultNamespace.DEVICE_MODEL_PROPERTY_NAME, device, deviceTrust, source, resolverName);


            }
        }
    }

    /**
     * Replaces the parser used by later enhance calls.
     */
    public void setUaParser(Parser uaParser) {
        this.uaParser = uaParser;
    }


}
