package com.jaldeza.context.renderer;

import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.tridion.ambientdata.claimstore.ClaimStore;
import com.tridion.ambientdata.web.WebContext;
import com.tridion.tcdl.OutputDocument;
import com.tridion.tcdl.TCDLTransformerException;
import com.tridion.tcdl.Tag;
import com.tridion.tcdl.TagRenderer;
import com.tridion.tcdl.TransformContext;

/**
 * Base for tag renderers that evaluate expressions against claims. Both public callbacks look up
 * the claim store and pass it to the subclass overloads, so subclasses never fetch it themselves.
 */
public abstract class AbstractExpressionRenderer implements TagRenderer {

	/**
	 * One converter per renderer instance. It is shared by every expression engine a subclass
	 * builds through getValueConverter.
	 */
	private final ValueConverter valueConverter = new ValueConverter();

	@Override
	public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext transformContext, OutputDocument target)
			throws TCDLTransformerException {
		// The store is looked up on every call rather than kept in a field, so each tag sees the
		// store current when it renders.
		return doEndTag(tag, tagBody, transformContext, target, WebContext.getCurrentClaimStore());
	}

	@Override
	public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext transformContext, OutputDocument target)
			throws TCDLTransformerException {
		// The subclass's return code goes straight back to the caller.
		return processStartTag(tag, tagBody, transformContext, target, WebContext.getCurrentClaimStore());
	}

	/**
	 * Handles the end of the tag, using the claim store of the current request.
	 *
	 * @param tag
	 *            The tag to be modified.
	 * @param tagBody
	 *            The body of the tag.
	 * @param transformContext
	 *            Contains any context objects that may need during the transformation.
	 * @param target
	 *            The target document used during the transformation.
	 * @param claimStore
	 *            The claim store to retrieve claims.
	 * @return The body of <code>tag</code> after processing.
	 * @throws TCDLTransformerException
	 *             The exception thrown during transformation.
	 */
	protected abstract String doEndTag(Tag tag, StringBuffer tagBody, TransformContext transformContext,
			OutputDocument target, ClaimStore claimStore) throws TCDLTransformerException;

	/**
	 * Callback implementation that indicates the start of the desired tag has been reached.
	 *
	 * @param tag
	 *            The tag within the body of which the target tag is encountered (can also be a dummy tag).
	 * @param tagBody
	 *            The body of the tag in which the desired tag is encountered.
	 * @param transformContext
	 *            Contains any context objects that may need during the transformation.
	 * @param target
	 *            The target document used during the transformation.
	 * @param claimStore
	 *            The claim store to retrieve claims.
	 * @throws TCDLTransformerException
	 *             The exception thrown during transformation.
	 */
	protected abstract int processStartTag(Tag tag, StringBuffer tagBody, TransformContext transformContext,
			OutputDocument target, ClaimStore claimStore) throws TCDLTransformerException;

	protected ValueConverter getValueConverter() {
		return valueConverter;
	}
}
