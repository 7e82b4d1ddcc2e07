/*
 * Represents an image located by a URI and keeps a URI and the matching URL in step. The
 * constructors and withUri set both, and withUri keeps the old pair if the new string fails to
 * parse. Reading goes through the URL: openInputStream opens a connection with short timeouts,
 * getBytes drains it into memory, and getFile turns a decoded file URL into a local File. Writing
 * goes through the URI: save encodes the in-memory buffered image into the file the URI names, in
 * the format Resource gives for that URI.
 */
package com.jaldeza.context.engine.images;

import com.jaldeza.context.resource.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An image that you access via a URI address.
 */
public class UriImage extends AbstractImage {


    private static final Logger LOG = LoggerFactory.getLogger(UriImage.class);
    /**
     * Timeouts are in milliseconds, one second to connect and five between reads, so a slow host
     * ends in an IOException instead of blocking.
     */
    private static final int CONNECT_TIMEOUT_MS=1000;
    private static final int READ_TIMEOUT_MS=5000;
    private static final int BATCH_BYTE_COUNT=4096;
    private URI uri;
    private URL url;


    /**
     * A string that can't be parsed throws URISyntaxException, and a relative URI makes toURL
     * throw IllegalArgumentException.
     */
    public UriImage(final String uriAsString) throws URISyntaxException, MalformedURLException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Creating UriImage from string " + uriAsString);
        }
        this.uri = new URI(uriAsString);
        this.url = uri.toURL();
    }

    public UriImage(final URL url) throws URISyntaxException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Creating UriImage from URL " + url);
        }
        this.url = url;
        this.uri = url.toURI();
    }

    @Override
    public Image withUri(final String uriAsStringToSet) {
        // Both values are built before either field is assigned, so a failure leaves uri and url
        // unchanged and is only logged, and the caller gets this object back either way.
        try {
            URI newUri = new URI(uriAsStringToSet);
            URL newUrl = newUri.toURL();
            this.uri = newUri;
            this.url = newUrl;
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            LOG.warn("URI {} not valid : {}", uriAsStringToSet, e.getMessage());
        }
        return this;
    }

    @Override
    public int getWidth() {
        return 0;
    }


    @Override
    public String getContentType() {
        Resource resource = Resource.from(uri.toString());
        return resource.getContentType();

    }

    @Override
    public void save() throws IOException {

        //store in a filesystem...
        File file = new File(uri);
        Resource resource = Resource.from(uri.toString());
        // ImageIO.write returns false when no writer handles the format, and that becomes an
        // IOException here. A null buffered image makes it throw instead.
        if (!ImageIO.write(this.getBufferedImage(), resource.getContentTypeExtension(), file)) {
            throw new IOException("Unable to save file");
        }
    }


    @Override
    public File getFile() throws IOException{
        if (LOG.isDebugEnabled()) {
            LOG.debug("Getting file from URL : " + url);
        }
        // The URL is decoded first, so %20 becomes a space, and only its path part is used for the
        // File.
        return ImageUtils.createFileFromDecodedUrl(url);

    }

    @Override
    public InputStream openInputStream() throws IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Opening input stream from " + url);
        }
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        urlConnection.setReadTimeout(READ_TIMEOUT_MS);
        return urlConnection.getInputStream();


    }


    @Override
    public byte[] getBytes() throws IOException {

        InputStream inputStream = openInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            int n;
            byte[] byteBatch = new byte[BATCH_BYTE_COUNT];

            // Reads in 4096-byte chunks until read returns -1 at the end of the stream, and the
            // finally block closes the stream even when reading fails.
            while ((n = inputStream.read(byteBatch)) > 0) {
                byteArrayOutputStream.write(byteBatch, 0, n);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            inputStream.close();
        }

    }

    public URL getUrl(){
        return url;
    }

}
