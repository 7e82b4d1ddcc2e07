/*
 * Turns a 'to' rule into a FormatConversionTransformer. The ContentTypeAcquirer derives an
 * extension from the argument and checks it against the supported image extensions before the
 * transformer is added and the rule and argument fragments are consumed.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformers.FormatConversionTransformer;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Handles the format conversion request
 */
@Component
public class FormatConversionRuleDigestor extends AbstractRuleDigestor {
	
	private static final String IMAGE_CONVERSION_RULE_NAME = "to";

	@Override
	public void digestUriFragments(ImageTransformationContext context)
			throws UriParsingException {
		String imageTransformationParams = getArgument(context);
		String extension = getContentTypeAcquirer().getExtensionFromName(imageTransformationParams);
		if (!getContentTypeAcquirer().isSupportedImageExtension(extension)) {
			throw new UriParsingException("Output format " + extension + " is not supported");
		} else {
			context.addTransformer(new FormatConversionTransformer(extension));
		}
		// Reached only when no exception was thrown, so an unsupported format leaves both
		// fragments in the context.
		context.removeUndigestedUriFragments(2);
	}

    @Override
    public List<String> getSupportedFragmentNames() {
    	return getSupportedFragments(IMAGE_CONVERSION_RULE_NAME);
    }
    
}
