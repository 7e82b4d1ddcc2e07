package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.ImageFactory;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.parser.DigestorType;
import com.jaldeza.context.resource.ContentTypeAcquirer;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract rule digestor implementation. Subclasses have access to utilities such as
 * a {@link ContentTypeAcquirer}s and a {@link ImageFactory} 
 *
 */
public abstract class AbstractRuleDigestor extends AbstractImageContextDigestor {
	@Autowired
	private ContentTypeAcquirer contentTypeAcquirer;
	@Autowired
	private ImageFactory imageFactory;
	
	/**
	 * Get a {@link ContentTypeAcquirer} utility helper.
	 * @return acquirer instance
	 */
	protected ContentTypeAcquirer getContentTypeAcquirer() {
		return contentTypeAcquirer;
	}

	/**
	 * Set a {@link ContentTypeAcquirer}. 
	 * NOTE: Usually {@link ContentTypeAcquirer} is autowired and does not need to be set.
	 * @param contentTypeAcquirer the acquirer to use
	 */
	protected void setContentTypeAcquirer(ContentTypeAcquirer contentTypeAcquirer) {
		this.contentTypeAcquirer = contentTypeAcquirer;
	}

	/**
	 * Get a {@link ImageFactory} instance.
	 * @return image factory instance
	 */
	protected ImageFactory getImageFactory() {
		return imageFactory;
	}

	/**
	 * Set a {@link ImageFactory} instance.
	 * NOTE: Usually {@link ImageFactory } is autowired and does not need to be set.
	 * @param imageFactory the image factory to use
	 */
	protected void setImageFactory(ImageFactory imageFactory) {
		this.imageFactory = imageFactory;
	}
	
	/**
	 * The rule's argument, the fragment after the rule name.
	 * @param context the context holding the fragments
	 * @return the argument
	 * @throws UriParsingException if the rule name is the last fragment
	 */
	protected String getArgument(ImageTransformationContext context) throws UriParsingException {
		String argument = getFragment(context, 1);
		if (argument == null) {
			throw new UriParsingException("Rule '" + getFragment(context, 0) + "' has no argument");
		}
		return argument;
	}

	@Override
	public DigestorType getType() {
		return DigestorType.Rule;
	}
}
