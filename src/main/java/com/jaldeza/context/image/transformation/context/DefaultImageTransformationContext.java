package com.jaldeza.context.image.transformation.context;

import com.jaldeza.context.image.api.ImageTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default {@link ImageTransformationContext} implementation
 */

public class DefaultImageTransformationContext implements ImageTransformationContext {
	private List<ImageTransformer> transformers = new ArrayList<ImageTransformer>();
	private String sourceImageUri;
	private List<String> undigestedUriFragments;
	
	/**
	 * Constructs an instance with a list of raw un-parsed URI fragments to be processed
	 * @param uri 
	 * 		The URI split into its fragments. Digested fragments are removed from the front of this list.
	 */
	public DefaultImageTransformationContext(List<String> uri) {
		this.undigestedUriFragments = uri;
	}

	/**
	 * @see com.jaldeza.context.image.transformation.context.UriBasedContext#getUndigestedUriFragments()
	 */
	@Override
	public List<String> getUndigestedUriFragments() {
		return Collections.unmodifiableList(undigestedUriFragments);
	}
	
	/**
	 * @see com.jaldeza.context.image.transformation.context.UriBasedContext#removeUndigestedUriFragments(int)
	 */
	@Override
	public void removeUndigestedUriFragments(int total) {
		for(int i = 0; i < total; i++) {
			this.undigestedUriFragments.remove(0);			
		}
	}

	/**
	 * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#getSourceImageUri()
	 */
	@Override
	public String getSourceImageUri() {
		return sourceImageUri;
	}

	/**
	 * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#setSourceImageUri(java.lang.String)
	 */
	@Override
	public void setSourceImageUri(String sourceImageUri) {
		this.sourceImageUri = sourceImageUri;
	}

	/**
	 * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#getTransformers()
	 */
	@Override
	public List<ImageTransformer> getTransformers() {
		return transformers;
	}

	/**
	 * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#addTransformer(com.jaldeza.context.image.api.ImageTransformer)
	 */
	@Override
	public void addTransformer(ImageTransformer transformer) {
		transformers.add(transformer);
	}
	
	public void setTransformers(List<ImageTransformer> transformers) {
		this.transformers = transformers;
	}
	
	public void setUndigestedUriFragments(List<String> undigestedUriFragments) {
		this.undigestedUriFragments = undigestedUriFragments;
	}

}
