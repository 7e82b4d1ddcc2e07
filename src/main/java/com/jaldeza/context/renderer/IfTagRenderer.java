/*
 * Decides whether a tag's content is rendered by evaluating its "expression" attribute as a
 * boolean against the current request's claim store. The base class fetches the claim store and
 * passes it in. processStartTag makes the decision by returning 0 to render or 1 to skip. doEndTag
 * then passes the body through unchanged. A null result or any exception counts as "skip", so
 * failures hide content rather than show it.
 */
package com.jaldeza.context.renderer;

import com.jaldeza.context.ambient.ClaimStoreExpressionEngine;
import com.jaldeza.context.api.exception.VocabularyException;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.tcdl.OutputDocument;
import com.tridion.tcdl.TCDLTransformerException;
import com.tridion.tcdl.Tag;
import com.tridion.tcdl.TransformContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IfTagRenderer extends AbstractExpressionRenderer {

	private static final Logger LOG = LoggerFactory.getLogger(IfTagRenderer.class);
	private static final String EXPRESSION_PARAMETER_NAME = "expression";

	@Override
	protected String doEndTag(Tag tag, StringBuffer tagBody, TransformContext transformContext, OutputDocument target,
            ClaimStore claimStore) throws TCDLTransformerException {
		// No evaluation happens here; whether the body appears was already settled by
		// processStartTag's return value.
		return tagBody.toString();
	}

	/**
	 * @return false
	 * @see com.tridion.tcdl.TagRenderer#requiresCodeBlock(com.tridion.tcdl.TransformContext, com.tridion.tcdl.OutputDocument, com.tridion.tcdl.Tag)
	 */
	@Override
	public boolean requiresCodeBlock(TransformContext transformContext, OutputDocument target, Tag tag) {
		return false;
	}

	/**
	 * Evaluates the expression attribute; returns 0 to render the tag content and 1 to skip it.
	 */
	@Override
	protected int processStartTag(Tag tag, StringBuffer tagBody, TransformContext transformContext,
									OutputDocument target, ClaimStore claimStore) throws TCDLTransformerException  {
		// A missing attribute yields the empty string, which is still handed to the expression
		// engine.
		String parameterValue = tag.getAttribute(EXPRESSION_PARAMETER_NAME, "");
		LOG.debug("IfTagRenderer - expression = '" + parameterValue + "'");

		try {
			Boolean booleanExpressionEvaluation = new ClaimStoreExpressionEngine(claimStore, getValueConverter()).evaluateBooleanExpression(parameterValue);

			// The engine may return null instead of a Boolean, so this must be checked before
			// booleanValue() to avoid a NullPointerException.
			if (booleanExpressionEvaluation == null) {
				LOG.debug("IfTagRenderer - cannot evaluate expression = '" + parameterValue + "' , defaulting to \"don't render tag content\"");
				return 1;
			} else if (booleanExpressionEvaluation.booleanValue()) {
				LOG.debug("IfTagRenderer - render tag content");
				return 0;
			} else {
				LOG.debug("IfTagRenderer - don't render tag content");
				return 1;
			}
		} catch (VocabularyException e) {
			// After logging, each error path returns 1, the same result as a false expression.
			LOG.error("Error, cannot evaluate expression '" + parameterValue + "'", e);
			return 1;
		} catch (RuntimeException e) {
			LOG.error("Error, cannot evaluate expression '" + parameterValue + "'", e);
			return 1;
		}

	}

}
