package com.jaldeza.context.image.transformation.context;

import com.jaldeza.context.image.api.ImageTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Allows concealing fragments from actual processors 
 */
public class FragmentConcealingContext implements ImageTransformationContext {

    private int endFragmentsToConceal = 0;
    private final ImageTransformationContext delegateContext;

    /**
     * Constructs an instance with a context used as delegate and an amount of fragments to conceal 
     * 
     * @param delegateContext - 
     *              Context used as delegate. Direct calls to this context are delegated directly.
     * @param endFragmentsToConceal - 
     *              Amount of fragments at the end of the list not to show to the underlying digestors.
     */
    public FragmentConcealingContext(ImageTransformationContext delegateContext, int endFragmentsToConceal) {
        this.endFragmentsToConceal = endFragmentsToConceal;
        this.delegateContext = delegateContext;
    }

    /**
     * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#getSourceImageUri()
     */
    @Override
    public String getSourceImageUri() {
        return delegateContext.getSourceImageUri();
    }

    /**
     * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#setSourceImageUri(java.lang.String)
     */
    @Override
    public void setSourceImageUri(String sourceImageUri) {
        delegateContext.setSourceImageUri(sourceImageUri); 
    }

    /**
     * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#getTransformers()
     */
    @Override
    public List<ImageTransformer> getTransformers() {
        return delegateContext.getTransformers();
    }

    /**
     * @see com.jaldeza.context.image.transformation.context.ImageTransformationContext#addTransformer(com.jaldeza.context.image.api.ImageTransformer)
     */
    @Override
    public void addTransformer(ImageTransformer transformer) {
        delegateContext.addTransformer(transformer);
    }

    /**
     * @see com.jaldeza.context.image.transformation.context.UriBasedContext#getUndigestedUriFragments()
     */
    @Override
    public List<String> getUndigestedUriFragments() {
        List<String> fragments = new ArrayList<String>();
        Iterator<String> fragmentIterator = delegateContext.getUndigestedUriFragments().iterator();
        for(int i = 0; i < delegateContext.getUndigestedUriFragments().size() - endFragmentsToConceal; i++) {
            fragments.add(fragmentIterator.next());
        }
        return Collections.unmodifiableList(fragments);
    }

    /**
     * @see com.jaldeza.context.image.transformation.context.UriBasedContext#removeUndigestedUriFragments(int)
     */
    @Override
    public void removeUndigestedUriFragments(int total) {
        if (total > getUndigestedUriFragments().size()) {
            throw new IndexOutOfBoundsException("Cannot remove more fragments than there are available");
        }
        delegateContext.removeUndigestedUriFragments(total);
    }
}
