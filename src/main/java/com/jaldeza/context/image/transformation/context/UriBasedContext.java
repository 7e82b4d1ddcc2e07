/*
 * Exposes the URI fragments not yet consumed and lets callers remove a given number of them.
 */
package com.jaldeza.context.image.transformation.context;

import java.util.List;

public interface UriBasedContext {
	List<String> getUndigestedUriFragments();

	void removeUndigestedUriFragments(int total);
}
