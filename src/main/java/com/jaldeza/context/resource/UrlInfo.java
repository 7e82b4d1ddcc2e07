/*
 * Reads a non-HTTP URL's modification time through a plain URLConnection with five-second connect
 * and read timeouts. HTTP URLs are refused with an IllegalArgumentException, which is not caught
 * and so reaches the caller. An IOException is logged and gives 0, the epoch.
 */
package com.jaldeza.context.resource;

import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlInfo implements ResourceInfo {
    private static final Logger LOG = LoggerFactory.getLogger(UrlInfo.class);
    
    private static final long serialVersionUID = 397731502392925912L;

    //Note that this does not apply to HttpURLConnections
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;

    private final URL url;

    public UrlInfo(URL url){
        this.url = url;
    }

    @Override
    public long getLastModified() {
        long lastModified = 0;
        try {
        	URLConnection urlConnection = url.openConnection();
        	
			// The type check comes before any timeout is set or any connection is made, so an HTTP
			// URL is rejected without touching the network.
			if (urlConnection instanceof HttpURLConnection){
				throw new IllegalArgumentException("UrlInfo should not be used for Http resources, please use HttpInfo.  URL is "+url);
			}
        	
	        // The timeouts must be set before getLastModified, because that call is what connects.
	        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
	        urlConnection.setReadTimeout(READ_TIMEOUT_MS);
			// URLConnection.getLastModified returns 0 when the source reports no modification
			// time, the same value used for failure.
			lastModified = urlConnection.getLastModified();
			// Reading the header may have opened the stream; release it.
			try {
				urlConnection.getInputStream().close();
			} catch (IOException ignored) {
				// nothing was opened, or it is already unusable
			}
		} catch (IOException e) {
			LOG.error("Cannot get last modified from "+url+" default to date zero",e);
		} 

        LOG.debug("URL last modified is {}", lastModified);
        return lastModified;
    }

    public URL getUrl(){
        return url;
    }
}
