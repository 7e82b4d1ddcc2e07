/*
 * Finds when an HTTP resource last changed by sending a HEAD request through the supplied
 * HttpClient and parsing the "last-modified" response header into epoch milliseconds. A missing
 * header, an I/O failure or an unparsable date all give 0, the epoch; the two failures are logged
 * as errors. No body is requested, so only headers cross the network.
 */
package com.jaldeza.context.resource;

import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HttpInfo implements ResourceInfo{
    private static final Logger LOG = LoggerFactory.getLogger(HttpInfo.class);
    
    private static final long serialVersionUID = 397731502392925912L;
    
    private URL url;
    
    /**
     * Marked transient, so the client is not serialized with the instance; only the URL is.
     */
    private transient HttpClient httpClient;

    public HttpInfo(URL url, HttpClient httpClient){
        this.url = url;
        this.httpClient = httpClient;
    }

    @Override
    public long getLastModified() {
        long lastModified = 0;
		try {
			// HEAD asks only for headers, and a fresh request is sent on every call, so the result
			// always reflects the server's current answer.
			HttpUriRequest request = new HttpHead(this.url.toString());
			HttpResponse response = httpClient.execute(request);
			if (response.getFirstHeader("last-modified")!= null){
				String lastModifiedInString = response.getFirstHeader("last-modified").getValue();
				// DateUtils parses the standard HTTP date formats; text in none of them raises
				// DateParseException and the result stays 0.
				Date date = DateUtils.parseDate(lastModifiedInString);
				lastModified = date.getTime();
			}
		} catch (IOException e) {
			LOG.error("Cannot get last modified from "+url+" default to date zero",e);

		} catch (DateParseException e) {
			LOG.error("Cannot get last modified from "+url+" default to date zero",e);
		}

        LOG.debug("URL last modified is {}", lastModified);
        return lastModified;
    }

    public URL getUrl(){
        return url;
    }
}
