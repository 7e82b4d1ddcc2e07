package com.jaldeza.context.engine.images;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Java representation of an image. Important, the base interface to all images so
 * to enable processing on them and separation from where the image is located.
 */
public interface Image {

    /**
     * Both FileImage and UriImage return the image itself, so calls can be chained.
     */
    Image withUri(String uri);

    void save() throws Exception;

    File getFile() throws Exception;

    InputStream openInputStream() throws IOException;

    byte[] getBytes() throws IOException;

    int getWidth();

    /**
     * Both FileImage and UriImage derive this from the URI.
     */
    String getContentType();
}
