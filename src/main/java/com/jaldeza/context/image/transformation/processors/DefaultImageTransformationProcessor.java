/*
 * Turns a request path into a transformed image. The path is split on slashes, each fragment is
 * URL-decoded, and the parser fills a context with a source image URI and a list of transformers.
 * The source image is loaded through the image factory and its content type is checked. The
 * transformers then run in order, each taking the previous output as its input. The result is
 * wrapped in a response carrying the source URI as sourceImageUri metadata, which the caching
 * processor reads to build its time stamps.
 */
package com.jaldeza.context.image.transformation.processors;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.ImageFactory;
import com.jaldeza.context.image.api.ClarifiedImage;
import com.jaldeza.context.image.api.Image;
import com.jaldeza.context.image.api.ImageTransformer;
import com.jaldeza.context.image.api.exception.TransformationException;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.DefaultImageTransformationContext;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.parser.ImageTransformationUriParser;
import com.jaldeza.context.image.transformation.response.TransformedImageResponse;
import com.jaldeza.context.image.transformers.PassThroughTransformer;
import com.jaldeza.context.resource.ContentTypeAcquirer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultImageTransformationProcessor implements ImageTransformationProcessor, ImageTransformationContextFactory {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultImageTransformationProcessor.class);
    private static final String UTF8_ENCODING = "UTF-8";

    @Autowired
    private ImageTransformationUriParser parser;

    @Autowired
    private ContextConfiguration contextConfiguration;

    @Autowired
    private ImageFactory imageFactory;

    @Autowired
    private ContentTypeAcquirer contentTypeAcquirer;

    @Autowired
    private PassThroughTransformer passThroughTransformer;

    /**
     * A null path gives no fragments, while a path of "/" or "" gives a single empty fragment.
     * Parsing exceptions propagate to the caller.
     */
    public ImageTransformationContext createContext(String pathInfo)
            throws UriParsingException {
        List<String> uriFragments = getDecodedUriFragments(pathInfo);
        ImageTransformationContext context = new DefaultImageTransformationContext( uriFragments );
        parser.parseUriFragments( context );
        return context;
    }

    public TransformedImageResponse processTransformation(String pathInfo) throws TransformationException {
        LOG.debug("URI to be transformed = '{}'", pathInfo);
        ImageTransformationContext context = createContext(pathInfo);
        LOG.debug("URL of image to be transformed='{}'", context.getSourceImageUri());

        List<ImageTransformer> transformers = context.getTransformers();
        Image sourceImage = null;
        try {
            sourceImage = getImage(context);
        } catch (IOException e) {
            throw new TransformationException("Cannot load image URL \"" + context.getSourceImageUri() + "\", caught exception \"" + e.getClass().getSimpleName() + ":" + e.getMessage() + "\"", e);
        }
        // This check runs before any transformer, so an unsupported format fails before any work
        // is done.
        if (!contentTypeAcquirer.isSupportedImageContentType(sourceImage.getContentType())) {
            throw new TransformationException("Image format " + sourceImage.getContentType() + " is not supported");
        }
        ClarifiedImage transformedImage = null;
        // When parsing yields no transformers, the pass-through transformer runs alone, so the
        // response still carries an image.
        if (transformers.size() == 0) {
            transformers.add( passThroughTransformer );
        }

        // Each transformer is handed the factory and content type acquirer just before use. With
        // transformers [t1, t2], t2 transforms t1's output, and the last output is the one
        // returned.
        for (ImageTransformer transformer : transformers) {
            transformer.setImageFactory(imageFactory);
            transformer.setContentTypeAcquirer(contentTypeAcquirer);
            transformedImage = transformer.transform(sourceImage);
            sourceImage = transformedImage;
        }
        TransformedImageResponse response = new TransformedImageResponse();
        response.setTransformedImage(transformedImage);
        // The caching processor builds its source time stamp from this entry.
        response.addMeta("sourceImageUri", context.getSourceImageUri());
        return response;
	}

    private Image getImage(ImageTransformationContext context) throws UriParsingException, IOException {
        // A null source URI is rejected here, before the image factory is called.
        validateSourceImageUrl(context.getSourceImageUri());
        Image returnImage = null;
		try {
			returnImage = imageFactory.create(context.getSourceImageUri());
		} catch (MalformedURLException e) {
			// All three URL problems are rethrown as UriParsingException by handleUrlException,
			// which always throws, so these paths never return a null image.
			handleUrlException(e, context);
		} catch (URISyntaxException e) {
			handleUrlException(e, context);
		} catch (IllegalArgumentException e) {
			handleUrlException(e, context);
		}
		return returnImage;
	}
    
    private void handleUrlException(Exception e, ImageTransformationContext context) throws UriParsingException{
    	throw new UriParsingException("Error while loading image, uri='" + context.getSourceImageUri() + "'"
                + " caught " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);
    }

    private void validateSourceImageUrl(String sourceImageUrl) throws UriParsingException {
        if (sourceImageUrl == null) {
            throw new UriParsingException("Error, Source image URL has not been specified");
        }
    }

    protected void setParser(ImageTransformationUriParser parser) {
        this.parser = parser;
    }

    protected void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

    protected ImageTransformationUriParser getParser() {
        return parser;
    }

    protected void setImageFactory(ImageFactory imageFactory) {
        this.imageFactory = imageFactory;
    }

    protected void setContentTypeAcquirer(ContentTypeAcquirer contentTypeAcquirer) {
        this.contentTypeAcquirer = contentTypeAcquirer;
    }

    protected void setPassThroughTransformer(PassThroughTransformer passThroughTransformer) {
        this.passThroughTransformer = passThroughTransformer;
    }

    private List<String> getDecodedUriFragments(String uri) throws UriParsingException {
        List<String> uriFragmentList = new ArrayList<String>();
        if (uri != null) {
            uri = trimLeadingSlash(uri);
            // Example: "a/b%2Fc" splits into [a, b%2Fc] and decodes to [a, b/c]. An encoded slash
            // therefore keeps a value such as a URL inside one fragment.
            for (String uriFragment : uri.split("/")) {
                uriFragmentList.add(decodeUri(uriFragment));
            }
        }
        return uriFragmentList;
    }

    private String decodeUri(String uri) throws UriParsingException {
		try {
			// URLDecoder also turns '+' into a space. A malformed escape such as "%2" raises
			// IllegalArgumentException, which is rethrown below.
			return URLDecoder.decode(uri, UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new UriParsingException("Error decoding uri = '" + uri + "', " + "caught "
					+ e.getClass().getSimpleName() + ":" + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new UriParsingException("Error decoding uri = '" + uri + "', " + "caught "
					+ e.getClass().getSimpleName() + ":" + e.getMessage(), e);
		}
	}

    /**
     * Trims whitespace and removes one leading slash, so "/a/b" becomes "a/b" and "//a" becomes
     * "/a".
     */
    private String trimLeadingSlash(String path) {
        path = path.trim();
        if (path != null && path.length() > 1) {
            if (path.charAt(0) == '/') {
                return path.substring(1);
            }
            return path;
        }
        return "";
    }
}
