package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformation.parser.ConfiguredAliasAcquirer;
import com.jaldeza.context.image.transformation.parser.UriFragmentDigestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract implementation of an {@link UriFragmentDigestor} using an {@link ImageTransformationContext} as the 
 * context object to be populated
 */
public abstract class AbstractImageContextDigestor implements UriFragmentDigestor<ImageTransformationContext> {
	
    @Autowired
    private ConfiguredAliasAcquirer configuredAliasAcquirer;
	
	/**
	 * Util method that returns a List of Strings representing an arbitrary array of String arguments
	 * @param fragmentNames the fragment names
	 * @return a modifiable list holding the given names
	 */
	public List<String> getSupportedFragments(String ... fragmentNames) {
		List<String> fragmentNamesList = new ArrayList<String>();
		Collections.addAll(fragmentNamesList, fragmentNames);
		return fragmentNamesList;
	}

	/**
	 * Get fragment alias which defaults to the fragmentName if no alias acquirer is set.
	 * @param fragmentName the fragment name
	 * @return the configured alias
	 */
    public String getFragmentAlias(String fragmentName) {
        return configuredAliasAcquirer == null ? fragmentName : configuredAliasAcquirer.getAlias(fragmentName);
    }
    
    public String getFragment(ImageTransformationContext context, int position) {
    	if (context.getUndigestedUriFragments()==null || context.getUndigestedUriFragments().size()<position+1) {
    		return null;
    	} else {
    		return context.getUndigestedUriFragments().get(position);
    	}
    }
    
    public void setConfiguredAliasAcquirer(ConfiguredAliasAcquirer configuredAliasAcquirer) {
        this.configuredAliasAcquirer = configuredAliasAcquirer;
    }
}
