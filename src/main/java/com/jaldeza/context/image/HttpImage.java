/*
 * Represents an image fetched over HTTP with the injected client. Each call to getInputStream or
 * getBytes sends a new GET. Only the byte count is remembered after the first full download.
 * Resource info, built at construction from the same URL and client, supplies metadata separately
 * from the content.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.resource.HttpInfo;
import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpImage extends AbstractImage implements UriImage {

	private static final Logger LOG = LoggerFactory.getLogger(HttpImage.class);

	private static final long serialVersionUID = 9042547135155381689L;
	private static final int BATCH_BYTE_BUFFER = 4096;

	private URL url;
	private String urlAsString;
	private HttpClient httpClient;
	private ResourceInfo resourceInfo;
	private Long size;

	protected HttpImage(URL url, HttpClient httpClient) throws URISyntaxException, NoSuchAlgorithmException,
			KeyManagementException {
		LOG.debug("Creating UrlImage from string {}", url);
		this.urlAsString = url.toString();
		this.httpClient = httpClient;
		this.url = url;
		init();
	}

	private void init() {
		this.resourceInfo = new HttpInfo(url, httpClient);
	}

	@Override
	public String getUriAsString() {
		return urlAsString;
	}

	@Override
	public ResourceInfo getResourceInfo() {
		return resourceInfo;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		HttpGet request = new HttpGet(getUriAsString());
		HttpResponse response = httpClient.execute(request);
		int status = response.getStatusLine().getStatusCode();
		// A non-2xx status or a missing entity aborts the request, releasing the connection, and
		// is reported as an IOException, so a 404, for example, never reaches the caller as a
		// stream.
		if (status < 200 || status >= 300 || response.getEntity() == null) {
			request.abort();
			throw new IOException("Unexpected response " + response.getStatusLine() + " for " + getUriAsString());
		}
		// The caller owns this content stream and must close it so that the underlying connection
		// is released.
		return response.getEntity().getContent();
	}

	@Override
	public byte[] getBytes() throws IOException {
		InputStream inputStream = getInputStream();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			int n;
			byte[] byteBatch = new byte[BATCH_BYTE_BUFFER];
			// Copies in 4096-byte chunks until read returns 0 or -1 at end of stream.
			while ((n = inputStream.read(byteBatch)) > 0) {
				byteArrayOutputStream.write(byteBatch, 0, n);
			}
			return byteArrayOutputStream.toByteArray();
		} finally {
			IoUtils.close(inputStream);
			IoUtils.close(byteArrayOutputStream);
		}
	}

	public long getSize() throws IOException {
		// The first call downloads the whole body just to count it; later calls return the cached
		// count even if the remote image has changed.
		if (size == null) {
			size = Long.valueOf(getBytes().length);
		}
		return size.longValue();
	}
}
