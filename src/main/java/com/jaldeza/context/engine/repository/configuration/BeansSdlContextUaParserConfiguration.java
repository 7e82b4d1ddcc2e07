/*
 * Declares the user-agent resolver and a ua_parser Parser as lazy singletons, so neither is
 * created until first requested.
 */
package com.jaldeza.context.engine.repository.configuration;

import com.jaldeza.context.api.exception.ResolverException;
import com.jaldeza.context.engine.useragent.UserAgentResolver;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

import ua_parser.Parser;

@Configuration
@Lazy
public class BeansSdlContextUaParserConfiguration {
    
    @Bean
    public UserAgentResolver userAgentResolver() throws ResolverException {
        return new UserAgentResolver();
    }

    @Bean
    public Parser uaParser() throws IOException {
        return new Parser();
    }
}
