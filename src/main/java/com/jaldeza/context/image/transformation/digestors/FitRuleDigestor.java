/*
 * Turns a 'fit' rule followed by a dimensions argument into a FitRuleTransformer on the context.
 * The argument at position 1 is parsed by DimensionsArgument, the rule name and argument are
 * consumed, and an argument yielding neither width nor height is rejected.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformers.FitRuleTransformer;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class FitRuleDigestor extends AbstractRuleDigestor {

	private static final String FIT_RULE_NAME = "fit";

	@Override
	public void digestUriFragments(ImageTransformationContext context) throws UriParsingException {
		String argumentAsString = getArgument(context);
		DimensionsArgument argument = new DimensionsArgument(argumentAsString);
		// The two fragments are removed before the null check, so they are already consumed when
		// that check throws.
		context.removeUndigestedUriFragments(2);

		if (argument.getWidth() == null && argument.getHeight() == null) {
			throw new UriParsingException("Fit argument '" + argumentAsString + "' has no width or height");
		}

		context.addTransformer(
				new FitRuleTransformer(
						argument.getWidth(),
						argument.getHeight()
				)
		);
	}

	@Override
	public List<String> getSupportedFragmentNames() {
		return getSupportedFragments(FIT_RULE_NAME);
	}

}
