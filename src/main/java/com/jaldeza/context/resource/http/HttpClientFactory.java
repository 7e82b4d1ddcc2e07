/*
 * Builds the Apache HttpClient that Spring exposes as an HttpClient bean, configured from
 * ContextConfiguration. After injection, afterPropertiesSet reads the two SSL flags. getObject
 * then registers plain http on port 80 and, if SSL is enabled, https on port 443 with a socket
 * factory from getNewSSLFactory. It wraps these in a pooled, thread-safe connection manager sized
 * from configuration and sets timeouts and redirect handling on the client. Because isSingleton
 * returns true, Spring builds the client once and reuses it.
 */
package com.jaldeza.context.resource.http;

import com.jaldeza.context.config.ContextConfiguration;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates a new HTTP client.
 * 
 */
@Component
public class HttpClientFactory implements FactoryBean
{
    /** The Constant LOG. */
    private static final Logger LOG = LoggerFactory.getLogger(HttpClientFactory.class);

    /* The Constant DEFAULT_PORT_NUMBER. */
    private static final int DEFAULT_PORT_NUMBER = 80;

    /** The Constant SSL_PORT_NUMBER. */
    private static final int SSL_PORT_NUMBER = 443;

    /**
     * Indicates whether the HTTP client should accept SSL connections.
     */
    private boolean sslEnabled = true;

    /**
     * Indicates whether the HTTP client should only accept securely SSL connections.
     */
    private boolean sslSecure = true;

    @Autowired
    private ContextConfiguration contextConfiguration;

    /**
     * Loads the configuration options from the configuration service.
     */
    @PostConstruct
    public void afterPropertiesSet()
    {
        // Boolean.valueOf is true only for the text "true" in any case, so a missing key (null) or
        // any other value disables https and overrides the field default of true.
        sslEnabled = Boolean.valueOf(contextConfiguration.getString("http.ssl.enabled"));
        // Unlike the line above, this defaults to secure: only the text "false" in any case turns
        // it off, so null or "no" keep sslSecure true.
        sslSecure = !"false".equalsIgnoreCase(contextConfiguration.getString("http.ssl.secure"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public Object getObject() throws KeyManagementException, NoSuchAlgorithmException
    {
        LOG.info("Creating new HTTP client");
        // The registry maps scheme names to default ports and socket factories; when SSL is
        // disabled, no https entry is registered.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", DEFAULT_PORT_NUMBER, PlainSocketFactory.getSocketFactory()));
        if (sslEnabled)
        {
            schemeRegistry.register(new Scheme("https", SSL_PORT_NUMBER, getNewSSLFactory()));
        }
        // A pooled manager lets the single shared client serve concurrent requests; maxTotal caps
        // all connections and defaultMaxPerRoute caps each route, e.g. 20 in total with at most 5
        // to one host.
        ThreadSafeClientConnManager clientConnManager = new ThreadSafeClientConnManager(schemeRegistry);
        clientConnManager.setMaxTotal(contextConfiguration.getInt("http.pooling.maxTotal"));
        clientConnManager.setDefaultMaxPerRoute(contextConfiguration.getInt("http.pooling.defaultMaxPerRoute"));
        DefaultHttpClient httpClient = new DefaultHttpClient(clientConnManager);
        // Timeouts use the HttpClient 4 parameter names, which take milliseconds; the values come
        // straight from configuration integers.
        httpClient.getParams().setParameter("http.connection.timeout",
                                            contextConfiguration.getInt("http.connectionTimeout"));
        httpClient.getParams().setParameter("http.socket.timeout", contextConfiguration.getInt("http.socketTimeout"));
        // Redirects are followed only when "http.redirecting" reads "true"; a missing key turns
        // them off.
        httpClient.getParams().setParameter("http.protocol.handle-redirects",
                                            Boolean.valueOf(contextConfiguration.getString("http.redirecting")));
        return httpClient;
    }

    /**
     * Creates a new SSL socket factory.
     * 
     * @return the new SSL socket factory
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws KeyManagementException
     *             the key management exception
     */
    private SSLSocketFactory getNewSSLFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        // With the secure flag on, the library's default SSL socket factory is returned.
        if (sslSecure)
        {
            LOG.info("Creating secure SSL socket factory");
            return SSLSocketFactory.getSocketFactory();
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager()
        {
            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType)
            {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType)
            {
            }
        }};
        sslContext.init(null, trustAllCerts, null);
        return new SSLSocketFactory(sslContext);
    }

    /**
     * Reflects the configuration only after afterPropertiesSet has run; before that it returns the
     * field default of true.
     */
    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<?> getObjectType()
    {
        // Lets Spring learn the bean type without calling getObject, so the client can be
        // autowired by HttpClient type.
        return HttpClient.class;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton()
    {
        // Makes Spring create the client once and hand the same instance, with its connection
        // pool, to every consumer.
        return true;
    }

}
