package com.jaldeza.context.engine.images;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ImageUtils.class);

    private ImageUtils() {
        //private constructor
    }

    /**
     * Builds a File from an array of bytes at the given output image path.
     * @param data bytes of an image
     * @param tempName output image path and name
     * @return File resulting after processing the image
     * @throws IOException
     */
    public static File copyFileFromByteArray(final byte[] data, final String tempName) throws IOException {

        // Decoding turns "%20" and also "+" into spaces before the file is created.
        String decodedURL = URLDecoder.decode(tempName, "UTF-8");
        File file = new File(decodedURL);

        // An existing file at this path is overwritten.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }

        return file;

    }//end method copyFileFromByteArray

    /**
     * Decodes an URL and creates a file from it.
     * @param url URL to decode
     * @return File created from the URL
     * @throws IOException
     */
    public static File createFileFromDecodedUrl(final URL url) throws IOException {

        try {

            // Decodes the URL, reparses it and keeps only the path. For example
            // "file:/tmp/my%20pic.png" becomes "/tmp/my pic.png".
            String decodedURL = URLDecoder.decode(url.toString(), "UTF-8");
            if (LOG.isDebugEnabled()) {
                LOG.debug("Decoded URL is : " + decodedURL);
            }
            return new File(new URL(decodedURL).getPath());

        } catch (UnsupportedEncodingException ex) {
            // Both decode failures surface as NullPointerException rather than IOException.
            throw new NullPointerException("Unable to decode URL string " + ex.getLocalizedMessage());
        } catch (MalformedURLException ex) {
            throw new NullPointerException("Malformed URL " + ex.getLocalizedMessage());
        }

    }//end method createFileFromDecodedUrl

    /**
     * Returns an output image path for an input image
     * @param imageIn input image
     * @param imageOutNewName name of the output image
     * @return path of the output image in the folder of the input image
     * @throws Exception
     */
    public static String formPathForResourceWithName(final Image imageIn, final String imageOutNewName) throws Exception {

        // A null image throws a checked Exception, while a null name throws NullPointerException.
        if (imageIn == null) {
            throw new Exception("Not defined input image");
        }

        if (imageOutNewName == null) {
            throw new NullPointerException("Not defined name for output image");
        }

        String pathToFolder = extractPathToResourceFolder(imageIn);
        // The folder already ends with "/", so the name is appended directly: "/tmp/a.png" with
        // "temp" gives "/tmp/temp".
        return pathToFolder + imageOutNewName;

    }//end method formPathForResourceWithName

    /**
     * Removes the file of the input image from its path
     * @param imageIn input image
     * @return path to the folder of the input image, ending with "/"
     * @throws Exception
     */
    public static String extractPathToResourceFolder(final Image imageIn) throws Exception {

        if (imageIn == null) {
            throw new NullPointerException("Not defined input image");
        }

        String path = imageIn.getFile().getAbsolutePath();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Generating resource name on to path " + path);
        }
        // Cuts at the platform separator and then appends "/". On Windows "C:\img\a.png" becomes
        // "C:\img/".
        String filePath = path.substring(0, path.lastIndexOf(File.separator));

        StringBuilder sb = new StringBuilder();
        sb.append(filePath).append("/");
        return sb.toString();

    }//end method extractPathToResourceFolder

    /**
     * Extract the path without the file name
     * @param url URL of the resource
     * @return extracted URI of the resource
     */
    public static String extractUriFromUrlImage(final URL url) {
        return url.toString().substring(0, url.toString().lastIndexOf("/"));

    }

    /**
     * Extract the path from a URL and then the path is completed with a name
     * @param url URL of an image
     * @param newUriName the name of the final resource
     * @return built URL, or null if it is malformed
     */
    public static URL buildUrlWithName(final URL url, final String newUriName) {
        String uriPart = extractUriFromUrlImage(url) + "/" + newUriName;
        URL newUrl = null;
        try {
            newUrl = new URL(uriPart);
        } catch (MalformedURLException ex) {
            // Malformed results return null instead of throwing.
            LOG.debug("Malformed URL Ex");
        }
        return newUrl;

    }
}
