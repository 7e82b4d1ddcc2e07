/*
 * Wraps an image held in a local file. Both constructors fix a File and a URI string. getBytes
 * reads the whole file into memory, and save writes those bytes to the path named by the current
 * URI and then points the image at the written file. Because withUri changes only the URI, calling
 * it before save copies the file to a new place. The content type is taken from the URI, and the
 * attached BufferedImage is held for callers such as ImageTransformer.
 */
package com.jaldeza.context.engine.images;

import com.jaldeza.context.resource.Resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.lang.NotImplementedException;

public class FileImage implements Image {

    private String uri;
    private File imageFile;
    private BufferedImage bufferedImage;

    public FileImage ( final String uri )
    {
        this.uri = uri;
        this.imageFile = new File(uri);
    }

    public FileImage ( final File imageFile )
    {
        this.imageFile=imageFile;
        this.uri = imageFile.toURI().toString();
    }

    @Override
        public Image withUri(final String uriToSet) {
        this.uri = uriToSet;
        return this;
    }

    @Override
        public void save() throws IOException {
        // A "file:" prefix is stripped, so "file:/tmp/a.png" is saved to "/tmp/a.png", and the
        // copy helper also URL-decodes the path.
        String target = uri.startsWith("file:") ? uri.substring("file:".length()) : uri;
        imageFile = ImageUtils.copyFileFromByteArray(getBytes(), target);
    }

            @Override
            public File getFile() {
                return imageFile;
            }

    @Override
        public InputStream openInputStream() {
        throw new NotImplementedException("Open input stream has not yet been implemented on a FileImage object");
     }

    @Override
        public byte[] getBytes() throws IOException {
                RandomAccessFile raf = new RandomAccessFile(imageFile, "r");
                try {
                    // The length is cast to int, so the whole file has to fit in one array.
                    byte[] data = new byte[(int) raf.length()];
                    raf.readFully(data);
                    return data;
                } finally {
                    raf.close();
                }
    }

    @Override
        public int getWidth(){
        return 0;
    }

    @Override
    public String getContentType(){
        Resource resource=Resource.from(uri);
        return resource.getContentType();
    }
    public BufferedImage getBufferedImage() {
        return bufferedImage;

    }

    public void setBufferedImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }
}
