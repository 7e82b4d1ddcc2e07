package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.api.exception.UriNonWhitelistedEntryException;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.processors.UrlWhitelistChecker;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
* URI digestor that builds the source image URL from the remaining fragments, using a leading
* 'http' or 'https' fragment as the protocol. The first fragment after the protocol is the host.
* 
* For example the fragments "https/images.example/path/test.jpg" result in
* https://images.example/path/test.jpg
* and "images.example/path/test.jpg" results in
* http://images.example/path/test.jpg
* 
* The resulting URL must be allowed by the configured whitelist.
*/
@Component
public class ImageUriDigestor extends AbstractImageUriDigestor {
    private static final Logger LOG = LoggerFactory.getLogger(ImageUriDigestor.class);
    
    private static final String HTTP_FRAGMENT_NAME = "http";
    private static final String HTTPS_FRAGMENT_NAME = "https";
    
    @Autowired
    private UrlWhitelistChecker urlWhitelistChecker;
    


	@Override
	public void digestUriFragments(ImageTransformationContext context) throws UriParsingException {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(getProtocol(context));
		boolean hostAdded = false;
		List<String> uriFragments = context.getUndigestedUriFragments();
		for (String uriFragment : uriFragments) {
			if (hostAdded) {
				urlBuilder.append("/");
			} else {
				hostAdded = true;
			}
			urlBuilder.append(uriFragment);
		}
		
		String sourceImageUrl = correctEmbeddedSpacesInUrl(urlBuilder.toString());
		validateSourceImageUrl(sourceImageUrl);
		context.setSourceImageUri(sourceImageUrl);
		deleteAllUriFragments(context);
	}

	private void validateSourceImageUrl(String sourceImageUrl) throws UriParsingException {
	    if (!urlWhitelistChecker.isAllowed(sourceImageUrl)) {
	        LOG.debug("Image URL does not match against {}", urlWhitelistChecker);
	        throw new UriNonWhitelistedEntryException("Error, image URL \""+ sourceImageUrl + "\", does not match any entry on the whitelist", sourceImageUrl);
	    }
	}

	@Override
    public List<String> getSupportedFragmentNames() {
        return getSupportedFragments(HTTP_FRAGMENT_NAME, HTTPS_FRAGMENT_NAME);
    }

    private void deleteAllUriFragments(ImageTransformationContext context) {
        context.removeUndigestedUriFragments(context.getUndigestedUriFragments().size());
    }

    /**
     * Gets the protocol to use from the first of the fragments.
     * If the first fragment matches (the alias of) 'http' or 'https' then the matching protocol is used and that fragment is 
     * removed from the list. Otherwise 'http' is used as the default.
     * @param context the context holding the fragments
     * @return the protocol followed by "://"
     */
    private String getProtocol(ImageTransformationContext context) {
    	String initialFragment = context.getUndigestedUriFragments().get(0);
    	String protocol;
        if (fragmentsMatch(initialFragment.toLowerCase(), HTTP_FRAGMENT_NAME) || fragmentsMatch(initialFragment.toLowerCase(), HTTPS_FRAGMENT_NAME)) {
        	protocol = fragmentsMatch(initialFragment.toLowerCase(), HTTPS_FRAGMENT_NAME) ? HTTPS_FRAGMENT_NAME : HTTP_FRAGMENT_NAME;
        	context.removeUndigestedUriFragments(1);
        } else {
            protocol = HTTP_FRAGMENT_NAME;
        }
        return protocol + "://";
    }
    
	/**
	 * Checks whether the undigested fragment equals the alias of the supported fragment.
	 */
	private boolean fragmentsMatch(String undigestedFragment, String supportedFragment) {
        return undigestedFragment.equals(getFragmentAlias(supportedFragment));
    }
	
    protected void setUrlWhitelistChecker(UrlWhitelistChecker urlWhitelistChecker) {
        this.urlWhitelistChecker = urlWhitelistChecker;
    }
}
