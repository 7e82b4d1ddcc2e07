/*
 * Turns a 'scale' rule into a ResizeRuleTransformer using the width and height parsed by
 * DimensionsArgument, then consumes the rule name and its argument.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformers.ResizeRuleTransformer;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ResizeRuleDigestor extends AbstractRuleDigestor {

    private static final String RESIZE_RULE_NAME = "scale";

	@Override
	public void digestUriFragments(ImageTransformationContext context)
			throws UriParsingException {
		// No check rejects an argument that has neither width nor height; both values go to the
		// transformer as parsed.
		DimensionsArgument argument = new DimensionsArgument(getArgument(context));
        Integer width = argument.getWidth();
        Integer height = argument.getHeight();
        context.addTransformer(new ResizeRuleTransformer(width, height));
        context.removeUndigestedUriFragments(2);
	}

	@Override
	public List<String> getSupportedFragmentNames() {
		return getSupportedFragments(RESIZE_RULE_NAME);
	}
}
