/*
 * Base TCDL tag handler that turns a tag carrying an expression attribute into target-language
 * markup, and leaves the markup itself to subclasses. On the end-tag event it reads the expression
 * attribute and looks up the publication target language in the transform context. It then passes
 * both, with the tag body, to the abstract transformTag. Any failure while reading the language or
 * transforming is logged and rethrown as a TCDLTransformerException that names the tag, the
 * expression and the language. The start-tag event does no work.
 */
package com.jaldeza.context.transformer;

import com.tridion.tcdl.OutputDocument;
import com.tridion.tcdl.TCDLTransformerException;
import com.tridion.tcdl.Tag;
import com.tridion.tcdl.TagHandler;
import com.tridion.tcdl.TransformContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExpressionTagTransformer implements TagHandler {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractExpressionTagTransformer.class);
	private static final String EXPRESSION_PARAMETER_NAME = "expression";
	/**
	 * Taglib directive that subclasses register for JSP output, binding the "context" prefix used
	 * by the generated context:* tags.
	 */
	protected final static String JSP_TAG_LIB_INCLUDE = "<%@taglib prefix=\"context\" uri=\"http://context.jaldeza.com/taglib\"%>";
	
	/**
	 * Output flavour that subclasses pick from the target-language string; Unknown covers any
	 * value they do not support.
	 */
	protected enum Language {
		Jsp, DotNet, Unknown
	}

	/**
	 * Prefixes the name with "context:". For DotNet the first letter is upper-cased, so "eval"
	 * becomes "context:Eval", while Jsp keeps "context:eval". tagName must be non-empty, or
	 * charAt(0) throws.
	 */
	protected String getContextTagName(final String tagName, Language targetLanguage) {
		String formattedTag = tagName;
		if (targetLanguage == Language.DotNet) {
			char firstCapital = Character.toUpperCase(tagName.charAt(0));
			formattedTag = firstCapital
					+ (tagName.length() > 1 ? tagName.substring(1) : "");
		}
		return "context:" + formattedTag;
	}
	
	/**
	 * Subclass hook that produces the replacement text for the tag. getTransformedTag wraps both
	 * TCDLTransformerException and runtime exceptions thrown here with the tag details.
	 */
	public abstract String transformTag(final Tag tag,
			final StringBuffer content, final TransformContext context,
			final String expressionValue, final String targetLanguage,
			final OutputDocument targetDocument) throws TCDLTransformerException;

	/* Do nothing when the doStartTag event is called. */
	public int doStartTag(Tag tag, StringBuffer output, TransformContext context, OutputDocument targetDocument) throws TCDLTransformerException {
		return 0;
	}

	public String doEndTag(final Tag tag, final StringBuffer tagBody, final TransformContext context, final OutputDocument targetDocument) throws TCDLTransformerException {
		// A missing attribute gives an empty expression rather than null.
		final String expressionValue = tag.getAttribute(EXPRESSION_PARAMETER_NAME, "");
		
		LOG.debug("In ExpressionTransformer, tag='{}', {}='{}'", (tag.getNamespace() + ":" + tag.getName()), EXPRESSION_PARAMETER_NAME, expressionValue);
		
		final String targetLanguageString = getTargetLanguage(tag, context);
		
		LOG.debug("In ExpressionTransformer, tag='{}', publication language='{}'", (tag.getNamespace() + ":" + tag.getName()), targetLanguageString);
		
		//now transform the tag
		return getTransformedTag(tag, tagBody, context, targetDocument, expressionValue, targetLanguageString);
	}

	/**
	 * Reads "tcdl.target.language" with an empty default, so an unset property comes back as ""
	 * and is left for the subclass to reject. A runtime failure, including a ClassCastException
	 * from the String cast, is logged and rethrown as a TCDLTransformerException, because the
	 * output form cannot be guessed.
	 */
	private String getTargetLanguage(final Tag tag, final TransformContext context) throws TCDLTransformerException {
		String targetLanguageString = "";
		//Get the target language that will be used to transform the tag
		try {
			
			targetLanguageString = (String) context.getProperty("tcdl.target.language", "");
			
		} catch (RuntimeException e) {
			//We don't recover from TCDL language detection exceptions, we cannot guess
			//the output!
			LOG.error("Error finding publication language during publishing, error='" 
							+ e.getClass().getSimpleName()+":" + e.getMessage() + "', tag='" + 
							tag.getNamespace() + ":" + tag.getName() + "'", e);
			throw new TCDLTransformerException(
					"Error finding publication language during publishing, error='" 
					+ e.getClass().getSimpleName()+":" + e.getMessage() + "'," +
					" tag='" + tag.getNamespace() + ":" + tag.getName() + "'", e);
		}
		return targetLanguageString;
	}
	
	private String getTransformedTag(final Tag tag,
			final StringBuffer tagBody,
			final TransformContext context, 
			final OutputDocument targetDocument,
			final String expressionValue,
			final String targetLanguageString) throws TCDLTransformerException {
		
		// Catches both checked and runtime failures so that every error leaving the subclass
		// carries the tag, expression and language. A TCDLTransformerException already thrown by
		// the subclass is wrapped once more, as the cause.
		try {
			//now transform the tag
			return transformTag(tag, tagBody, context, expressionValue, targetLanguageString, targetDocument);
		} catch (TCDLTransformerException e) {
			throw createException(e, tag, expressionValue, targetLanguageString);
		} catch (RuntimeException e) {
			throw createException(e, tag, expressionValue, targetLanguageString);
		}
	}
	
	/**
	 * Logs the failure, then returns the wrapped exception instead of throwing it, so callers
	 * write "throw createException(...)" and the compiler sees that the branch ends.
	 */
	private TCDLTransformerException createException(final Exception e,
			final Tag tag, final String expressionValue,
			final String targetLanguageString) throws TCDLTransformerException {
		LOG.error("Error publishing page, error='" + 
				e.getClass().getSimpleName()+":" + e.getMessage() + "', tag='" + 
				tag.getNamespace() + ":" + tag.getName() + "', expression='" + expressionValue + "'" +
				"', publication language='" + targetLanguageString + "'", e);
		
		return new TCDLTransformerException(
				"Error publishing page, error='" + 
				e.getClass().getSimpleName()+":" + e.getMessage() + "'," +
				" tag='" + tag.getNamespace() + ":" + tag.getName() + "', expression='" + expressionValue + "'" +
				"', publication language='" + targetLanguageString + "'", e);
	}

	public boolean requiresCodeBlock(final TransformContext transformContext, final OutputDocument outputDocument, final Tag tag) {
		return false;
	}
}
