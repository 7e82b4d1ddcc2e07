/*
 * Represents an image fetched from a URL. The constructors keep the address both as a URL and as a
 * string and build a UrlInfo from it. Every content read opens a fresh connection with short
 * connect and read timeouts. getBytes drains that stream into memory, and getSize calls getBytes
 * once and caches the length. Equality and hashing rest solely on the stored string.
 */
package com.jaldeza.context.image;

import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.image.api.UriImage;
import com.jaldeza.context.resource.UrlInfo;
import com.jaldeza.context.resource.api.ResourceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

public class UrlImage extends AbstractImage implements UriImage {

    private static final Logger LOG = LoggerFactory.getLogger(UrlImage.class);

    /**
     * The connect timeout is one second, and the read timeout allows five seconds per blocking
     * read rather than for the whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final int BATCH_BYTE_COUNT = 4_096;

    private static final long serialVersionUID = -5690130685651360601L;

    /**
     * Null until getSize first runs, after which it holds the downloaded length so later calls
     * skip the network.
     */
    private Long size;
    private URL url;
    private String urlAsString;
    private ResourceInfo resourceInfo;

    /**
     * The string is parsed as a URI first, so bad syntax fails with URISyntaxException before any
     * URL exists; a URI with no usable scheme handler fails in toURL instead.
     */
    protected UrlImage(String urlAsString) throws URISyntaxException, MalformedURLException {
        LOG.debug("Creating UrlImage from string {}", urlAsString);
        this.urlAsString = urlAsString;
        this.url = new URI(urlAsString).toURL();
        init();
    }

    /**
     * The stored string comes from converting the URL to a URI, so a URL that is not valid URI
     * syntax is rejected here.
     */
    protected UrlImage(URL url) throws URISyntaxException {
        LOG.debug("Creating UrlImage from URL {}", url);
        this.url = url;
        this.urlAsString = url.toURI().toString();
        init();
    }

    private void init() {
        resourceInfo = new UrlInfo(url);
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The first call downloads the full body just to count it, for example 12,000 bytes read in
     * three 4,096-byte batches; a failed download leaves size null so the next call retries.
     */
    public long getSize() throws IOException {
        if(size == null) {
            size = (long) getBytes().length;
        }
        return size;
    }

    /**
     * Each call opens a new connection, and a failure is rewrapped with the URL in the message
     * while the original is kept as the cause.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        LOG.debug("Opening input stream from {}", url);
        try {
            final URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            urlConnection.setReadTimeout(READ_TIMEOUT_MS);

            return urlConnection.getInputStream();
        } catch (final IOException e) {
            throw new IOException("Cannot get input stream from " + url, e);
        }
    }

    @Override
    public byte[] getBytes() throws IOException {
        InputStream inputStream = getInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] byteBatch = new byte[BATCH_BYTE_COUNT];
            int n;
            // Bytes are copied in chunks of at most 4,096, and the loop ends once read returns no
            // more data.
            while ((n = inputStream.read(byteBatch)) > 0) {
                byteArrayOutputStream.write(byteBatch, 0, n);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            IoUtils.close(inputStream);
        }
    }

    @Override
    public String getUriAsString() {
        return this.urlAsString;
    }

    @Override
    public ResourceInfo getResourceInfo() {
        return resourceInfo;
    }

    @Override
    public String toString() {
        return new ToStringCreator(this).append("url", urlAsString).toString();
    }

    /**
     * Instances must be of exactly the same class, so a subclass never equals a plain UrlImage
     * even with the same address.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;

        if(o == null || getClass() != o.getClass())
            return false;

        UrlImage urlImage = (UrlImage) o;

        if(urlAsString != null ? !urlAsString.equals(urlImage.urlAsString) : urlImage.urlAsString != null)
            return false;

        return true;
    }

    /**
     * Uses only the string, matching equals, with zero when it is null.
     */
    @Override
    public int hashCode() {
        return urlAsString != null ? urlAsString.hashCode() : 0;
    }
}
