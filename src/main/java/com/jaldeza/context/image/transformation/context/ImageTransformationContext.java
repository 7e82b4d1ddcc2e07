package com.jaldeza.context.image.transformation.context;

import com.jaldeza.context.image.api.ImageTransformer;

import java.util.List;

/**
 * Context interface given to URI fragment digestors to modify to indicate handling of URI segments
 */
public interface ImageTransformationContext extends UriBasedContext {
	String getSourceImageUri();
	
	void setSourceImageUri(String sourceImageUri);
	
	List<ImageTransformer> getTransformers();
	
	void addTransformer(ImageTransformer imageTransformer);
}
