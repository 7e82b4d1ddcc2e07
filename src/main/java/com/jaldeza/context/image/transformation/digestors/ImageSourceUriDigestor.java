/*
 * Builds the source image URL from a named, configured base URL followed by the remaining
 * fragments. On first use, digestUriFragments loads the map of names to URLs from configuration.
 * It then drops the leading fragment, takes the next one as the source name, and appends each
 * later fragment. The restricted-folder checker validates the result, which is stored on the
 * context before all fragments are consumed. The map is built once under a lock and published
 * through a volatile field, so concurrent requests share it.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.config.ContextConfiguration;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.processors.UrlRestrictedFolderChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * URI digestor that resolves a configured source name to its base URL and appends the remaining fragments
 * as the image path.
 * <p>A configured source such as: <code>images=https://images.example/content</code> with fragments
 * such as: <code>source/images/image/test.jpg</code> would yield: <code>https://images.example/content/image/test.jpg</code>
 */
@Component
public class ImageSourceUriDigestor extends AbstractImageUriDigestor {

    private static final String SOURCES_LOCATION = "image.sources";
    private static final String URLS_CONFIG_LOCATION = "image.sources.urls";
    private static final String SOURCE_FRAGMENT_NAME = "source";
    /**
     * Null until first use, then replaced once by a fully built map, so readers never see a partly
     * filled one.
     */
    private volatile Map<String, String> sourcesMap;
    @Autowired
    private ContextConfiguration contextConfiguration;
    @Autowired
    private UrlRestrictedFolderChecker urlRestrictedFolderChecker;

    @Override
    public void digestUriFragments(ImageTransformationContext context) throws UriParsingException {
        initialise();
        // A size of 1 means only the leading fragment is present, for example [source] with no
        // name after it.
        if (context.getUndigestedUriFragments().size() == 1) {
            throw new UriParsingException("Error, no source name has been specified in the transformation URL");
        } else {
            String sourceName = getSourceName(context);
            String sourceUrl = getSource(sourceName);
            String sourceImageUrl = buildSourceUrl(sourceUrl, context);
            urlRestrictedFolderChecker.validateSourceImageUrl(sourceImageUrl, sourceName);
            context.setSourceImageUri(sourceImageUrl);
            deleteAllUriFragments(context);
        }
    }

	private String buildSourceUrl(String sourceUrl, ImageTransformationContext context) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(sourceUrl);
		List<String> uriFragments = context.getUndigestedUriFragments();
		for (String uriFragment : uriFragments) {
			urlBuilder.append("/");
			urlBuilder.append(uriFragment);
		}
		return correctEmbeddedSpacesInUrl(urlBuilder.toString());
	}

	/**
	 * Relies on the context removing from the front: the first removal drops the leading fragment,
	 * get(0) then reads the name, and the second removal drops the name, so buildSourceUrl sees
	 * only the path.
	 */
	private String getSourceName(ImageTransformationContext context) {
		context.removeUndigestedUriFragments(1);
		String sourceName = context.getUndigestedUriFragments().get(0);
		context.removeUndigestedUriFragments(1);
		return sourceName;
	}

	private String getSource(String sourceName) throws UriParsingException {
        String sourceUrl = sourcesMap.get(sourceName);
        if (sourceUrl == null) {
            throw new UriParsingException("Error, no source has been configured with source name = \"" + sourceName + "\"");
        }
		return sourceUrl;
	}

    @Override
    public List<String> getSupportedFragmentNames() {
        return getSupportedFragments(SOURCE_FRAGMENT_NAME);
    }

    /**
     * Uses the current size, so no fragment stays undigested after the URL has been built.
     */
    private void deleteAllUriFragments(ImageTransformationContext context) {
        context.removeUndigestedUriFragments(context.getUndigestedUriFragments().size());
    }

    /**
     * The unsynchronised volatile read means the lock is taken only while the map is still null.
     */
    private void initialise() {
        if (sourcesMap == null) {
            initialiseFromConfig();
        }
    }

    /**
     * Rechecks under the lock so threads arriving together load the configuration only once.
     * Entries are copied into a new map before the single assignment, so the volatile write
     * publishes a complete map.
     */
    private synchronized void initialiseFromConfig() {
        if (sourcesMap == null) {
            Map<String, String> wipSourcesMap = new HashMap<String, String>();
            Map<String, String> configuredSources = contextConfiguration.stringPropertyValuesAt(URLS_CONFIG_LOCATION);
            for (Map.Entry<String, String> sourceEntry: configuredSources.entrySet()) {
                wipSourcesMap.put(sourceEntry.getKey(), sourceEntry.getValue());
            }
            sourcesMap = wipSourcesMap;
        }
    }

    protected void setUrlRestrictedFolderChecker(UrlRestrictedFolderChecker urlRestrictedFolderChecker) {
        this.urlRestrictedFolderChecker = urlRestrictedFolderChecker;
    }

    protected void setContextConfiguration(ContextConfiguration contextConfiguration) {
        this.contextConfiguration = contextConfiguration;
    }

}
