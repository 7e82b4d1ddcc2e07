/*
 * Evaluates a tag's "expression" attribute against the current request's claim store and writes
 * the result in front of the tag body. The base class's public callbacks fetch the claim store and
 * pass it to the overloads here. processStartTag does no work, so all evaluation happens when the
 * end of the tag is reached. A failed or null evaluation is logged and becomes an empty string, so
 * the body is still output.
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

public class EvalTagRenderer extends AbstractExpressionRenderer {

	private static final Logger LOG = LoggerFactory.getLogger(EvalTagRenderer.class);
	private static final String EXPRESSION_PARAMETER_NAME = "expression";

	@Override
	public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext transformContext, OutputDocument target,
            ClaimStore claimStore) throws TCDLTransformerException {
		// A missing attribute yields the empty string, which is still handed to the expression
		// engine.
		String parameterValue = tag.getAttribute(EXPRESSION_PARAMETER_NAME, "");
		LOG.debug("Expression = '{}'", parameterValue);

		// Evaluate expression
		String evaluatedString = null;
		// Both exception types are only logged, leaving evaluatedString null, so a bad expression
		// never aborts the transformation.
		try {
			evaluatedString = new ClaimStoreExpressionEngine(claimStore, getValueConverter()).evaluateStringExpression(parameterValue);
		} catch (VocabularyException e) {
			LOG.error("Error, cannot evaluate expression '" + parameterValue + "'", e);
		} catch (RuntimeException e) {
			LOG.error("Error, cannot evaluate expression '" + parameterValue + "'", e);
		}

		// Output expression value
		StringBuffer evaluatedStringBuffer;
		// Null covers both a failed evaluation and an engine result of null. For example, with a
		// body of "<p>x</p>", a result of "gold" outputs "gold<p>x</p>", while a null result
		// outputs just "<p>x</p>".
		if (evaluatedString == null) {
			evaluatedStringBuffer = new StringBuffer("");
			LOG.debug("EvalTagRenderer - evaluated expression is null, defaulting to empty string");
		} else {
			evaluatedStringBuffer = new StringBuffer(evaluatedString);
			LOG.debug("EvalTagRenderer - evaluated expression = '{}'", evaluatedString);
		}

		// Return the evaluated value followed by the tag body
		return evaluatedStringBuffer.append(tagBody).toString();
	}

	/**
	 * @return false
	 * @see com.tridion.tcdl.TagRenderer#requiresCodeBlock(com.tridion.tcdl.TransformContext, com.tridion.tcdl.OutputDocument, com.tridion.tcdl.Tag)
	 */
	@Override
	public boolean requiresCodeBlock(TransformContext transformContext, OutputDocument target, Tag tag) {
		return false;
	}

	@Override
	protected int processStartTag(final Tag tag, final StringBuffer tagBody, final TransformContext transformContext,
									final OutputDocument target, final ClaimStore claimStore) throws TCDLTransformerException {
		// Always 0, the same value IfTagRenderer returns to render tag content.
		return 0;
	}

}
