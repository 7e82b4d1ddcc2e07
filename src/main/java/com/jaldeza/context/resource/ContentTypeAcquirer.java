/*
 * Works out a resource's content type by sniffing the first bytes of its stream, and when that
 * fails or finds nothing, from the extension at the end of a URI resource's name. Sniffing copies
 * up to 30 bytes from a pushback wrapper into a byte array. It tries the JDK's stream guesser and
 * then a two-byte bitmap signature check. The extension-to-type map, its inverse and the set of
 * enabled image types are each built lazily from the injected configuration on first use. Each is
 * built inside a synchronized initialiser that re-checks for null, so it is only built once.
 */
package com.jaldeza.context.resource;

import com.jaldeza.context.common.lang.IoUtils;
import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.resource.api.Resource;
import com.jaldeza.context.resource.api.UriResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Inspect properties to acquire the correct ContentType
 */
@Component
public final class ContentTypeAcquirer implements Serializable {
	private static final long serialVersionUID = 5712653287665196214L;
	private static final Logger LOG = LoggerFactory.getLogger(ContentTypeAcquirer.class);

    /**
     * Extension to content type, read as-is from the "resource.contentType" configuration entries.
     */
    private Map<String, String> extensionTypesMap;
    /**
     * Inverse of the extension map; when two extensions share one content type, whichever entry
     * the HashMap iteration visits last wins.
     */
    private Map<String, String> contentTypesMap;
    /**
     * Content types whose extension is enabled under "image.contentType"; assigned only once fully
     * built, so readers of this volatile field never see a partial set.
     */
    private volatile Set<String> supportedImageContentTypes;

    /**
     * Both the sniffing window and the pushback capacity; unread fails with an IOException if more
     * bytes are pushed back than the buffer holds, so the two must stay equal.
     */
    private static final int BYTES_FOR_CALCULATING_CONTENT_TYPE = 30;

    /**
     * Injected by Spring; the lazy initialisers dereference it, so it must be set before any
     * lookup runs.
     */
    @Autowired
    private ContextConfiguration contextConfiguration;

    /**
     * This method will inspect an input stream to determine the content type.
     *
     * @param resource to use
     * @return a string representing content type
     */
    public String deriveContentTypeFromInputStream(Resource resource) throws IOException {
    	PushbackInputStream inputStream = null;
    	String contentTypeFromStream = null;
 	   
    	LOG.debug("Derive content type from {}",resource);

    	try {
	    	inputStream = getPushbackInputStream(resource.getInputStream());
			contentTypeFromStream = getContentTypeFromPushbackInputStream(inputStream);

		} catch (IOException e) {
	    	if (resource instanceof UriResource){
	    		contentTypeFromStream = getContentTypeFromName((UriResource) resource); //We could not load from the input stream but we may be able to get it from the last part of the URI
	    		if (contentTypeFromStream != null){
	    			LOG.warn("Warning, could not get content type from input stream for resource '"+((UriResource)resource).getUriAsString()+"'",e);
	    			return contentTypeFromStream;
	    		}
	    	}
	        throw e;

		} finally{
	    	// Closing the pushback wrapper also closes the resource's own stream underneath it, on
	    	// both the success and failure paths.
	    	IoUtils.close(inputStream);
		}

    	LOG.debug("Content type from stream {}",contentTypeFromStream);

		if (contentTypeFromStream != null){
    		return contentTypeFromStream;

    	}

    	if (resource instanceof UriResource){
    		return getContentTypeFromName((UriResource) resource); //We could not load from the input stream but we may be able to get it from the last part of the URI
    	}

    	return null;


    }

    public PushbackInputStream getPushbackInputStream(InputStream inputStream){
    	return new PushbackInputStream(inputStream, BYTES_FOR_CALCULATING_CONTENT_TYPE);
    }

    /**
     * The bytes are unread after peeking, so a caller holding this pushback stream can still read
     * the content from its start.
     */
    public String getContentTypeFromPushbackInputStream(PushbackInputStream pushbackInputStream) throws IOException{
    	   //Guess the content type using the stream header
        ByteArrayInputStream contentTypeIdentifyingInputStream = null;
        try {
            contentTypeIdentifyingInputStream = new ByteArrayInputStream(peekAtInputStream(pushbackInputStream, BYTES_FOR_CALCULATING_CONTENT_TYPE));
            return  getContentTypeFromInputStream(contentTypeIdentifyingInputStream);
        } finally {
            IoUtils.close(contentTypeIdentifyingInputStream);
        }
    }

    /**
     * @param extension
     * @return relevant content type
     */
    public String getContentTypeFromExtension(String extension) {
        String outputFormat = getExtensionTypesMap().get(extension);
        LOG.debug("Extension {} maps to content type {}", extension, outputFormat);
        return outputFormat;

    }

    /**
     * @param contentType from which to consider resulting extension.
     * @return Extension as a String
     */
    public String getExtensionFromContentType(String contentType) {
        return getContentTypesMap().get(contentType);
        
    }
    
    /**
     * Asks the JDK file-name map for a type and turns it into an extension through the configured
     * inverse map, which may give null. Only when the JDK guesses nothing does it fall back to the
     * text after the last dot, lowercased. For example, "a/b.Foo" splits into ["a/b", "foo"] and
     * yields "foo"; a name with no dot yields the whole lowercased string.
     */
    public String getExtensionFromName(String uri){
    	String contentType = URLConnection.guessContentTypeFromName(uri);
		if (contentType != null){
			return getExtensionFromContentType(contentType);
		}
		
	    String[] fileParameters = uri.toLowerCase().split("\\.");
	    return fileParameters[fileParameters.length - 1];
    }

    private synchronized void initialiseMapOfExtensionToContentType() {
        if (extensionTypesMap == null){
            LOG.debug("Initialising extension to content type map");
            extensionTypesMap = contextConfiguration.stringPropertyValuesAt("resource.contentType");
        }
    }

    private synchronized void initialiseMapOfContentTypeToExtension() {
        if (contentTypesMap == null){
            LOG.debug("Initialising content type to extension map");
            Map<String, String> extensionTypes = contextConfiguration.stringPropertyValuesAt("resource.contentType");
            Map<String, String> wipContentTypes = new HashMap<String, String>();
            for (Map.Entry<String, String> extensionEntry : extensionTypes.entrySet()) {
                wipContentTypes.put(extensionEntry.getValue(), extensionEntry.getKey());
            }
            contentTypesMap = wipContentTypes;
        }
    }

    private synchronized void initialiseSupportedImageContentTypes() {
        if (supportedImageContentTypes == null){
            LOG.debug("Initialising image content type support");
            Collection<ContextConfiguration> supportedImageContentTypeConfigurations = contextConfiguration.configurationsAt("image.contentType");
            Set<String> wipSupportedImageContentTypes = new HashSet<String>();
            for (ContextConfiguration contentTypeContextConfiguration : supportedImageContentTypeConfigurations) {
                // The child node's name is the extension; an enabled extension missing from the
                // extension map adds null to the set.
                if(contentTypeContextConfiguration.is("enabled")){
                    String extension = contentTypeContextConfiguration.getName();
                    LOG.debug("Registering support for {}", extension);
                    wipSupportedImageContentTypes.add(getExtensionTypesMap().get(extension));
                }
            }
            supportedImageContentTypes = wipSupportedImageContentTypes;
        }
    }

    /**
     * Indicate if a given extension is supported
     * @param extension in question
     * @return boolean indicating support.
     */
    public boolean isSupportedImageExtension(String extension) {
        // An unknown extension looks up a null content type, which matches only if some enabled
        // extension was itself unmapped.
        return isSupportedImageContentType(getContentTypeFromExtension(extension));
    }

    /**
     * Indicate if a given content type is supported for images
     * @param contentType in question
     * @return boolean indicating support.
     */
    public boolean isSupportedImageContentType(String contentType){
        return getSupportedImageContentTypes().contains(contentType);
    }

    private String getContentTypeFromInputStream(ByteArrayInputStream byteArrayInputStream) throws IOException {
        // The JDK guesser needs mark support, which ByteArrayInputStream has, and resets the
        // stream afterwards, so the fallback check sees the same leading bytes.
        String contentType = URLConnection.guessContentTypeFromStream(byteArrayInputStream);

        if (contentType == null){
            contentType = guessAgainContentTypeFromInputStream(byteArrayInputStream);
        }

        LOG.debug("Content type from stream is {}", contentType);
        return contentType;
    }

    private String guessAgainContentTypeFromInputStream(ByteArrayInputStream byteArrayInputStream) throws IOException {
        String contentType = null;

        // Mark and reset leave the position unchanged. On an empty array both reads return -1,
        // which matches no signature.
        byteArrayInputStream.mark(2);
        int character1 = byteArrayInputStream.read();
        int character2 = byteArrayInputStream.read();
        byteArrayInputStream.reset();

        if ((character1 == 'B') && (character2 == 'M') || // BMP             
                (character1 == 'B') && (character2 == 'A') || // BA - Bitmap array
                (character1 == 'C') && (character2 == 'I') || // CI - Color icon 
                (character1 == 'C') && (character2 == 'P') || // CP color pointer 
                (character1 == 'I') && (character2 == 'C') || //  IC icon
                (character1 == 'P') && (character2 == 'T')) {// PT pointer
            // For example, a header starting 'B','M' lands here, and so does 'C','I'; any other
            // pair leaves the result null.
            contentType = "image/bmp";
        }

        return contentType;
    }

    /**
     * Reads into a fresh array and pushes the whole array back, so the next read of the pushback
     * stream starts at the same byte.
     */
    private byte[] peekAtInputStream(PushbackInputStream pushBackInputStream, int numberOfBytes) throws IOException {
        byte[] firstBytes = new byte[numberOfBytes];
        pushBackInputStream.read(firstBytes);
        pushBackInputStream.unread(firstBytes);
        return firstBytes;
    }

    private String getContentTypeFromName(UriResource uriResource) throws IOException {
        // The extension derived from the URI string is looked up in the configured extension map,
        // so an extension that is not configured gives null.
        String contentType = getExtensionTypesMap().get(getExtensionFromName(uriResource.getUriAsString()));
        LOG.debug("Content type from name : {}",contentType);
        return contentType;
    }

    /**
     * Cheap unsynchronized null check first; the synchronized initialiser checks again before
     * building.
     */
    public Map<String, String> getExtensionTypesMap() {
        if (extensionTypesMap == null){
            initialiseMapOfExtensionToContentType();
        }
        return extensionTypesMap;
    }

    public Map<String,String> getContentTypesMap() {
        if (contentTypesMap == null){
            initialiseMapOfContentTypeToExtension();
        }
        return contentTypesMap;
    }

    private Set<String> getSupportedImageContentTypes() {
        if (supportedImageContentTypes == null){
            initialiseSupportedImageContentTypes();
        }
        return supportedImageContentTypes;
    }
}
