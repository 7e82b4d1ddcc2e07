/*
 * Replaces an if tag with a context:if tag for JSP or a context:If server control for dotnet,
 * keeping both the expression attribute and the tag body. transformTag picks a Language from the
 * target-language string and registers the JSP taglib directive. transformContent checks the
 * language and builds the markup.
 */
package com.jaldeza.context.transformer;

import com.tridion.tcdl.OutputDocument;
import com.tridion.tcdl.TCDLTransformerException;
import com.tridion.tcdl.Tag;
import com.tridion.tcdl.TransformContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IfTagTransformer extends AbstractExpressionTagTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(IfTagTransformer.class);
	
	@Override
	public String transformTag(final Tag tag, final StringBuffer content,
			final TransformContext context, final String expressionValue,
			final String targetPublishingLanguage, final OutputDocument targetPage)
			throws TCDLTransformerException {
		
		final String tagContent = content.toString();
		
		// Case-sensitive match: any value other than "jsp" or "dotnet" reaches transformContent as
		// Unknown and is rejected there.
		if (targetPublishingLanguage.equals("jsp")) {
			// Registers the taglib directive under "tcdl.firstline" so the page declares the
			// context prefix before the tag is used.
			targetPage.ensureDependency("tcdl.firstline", JSP_TAG_LIB_INCLUDE);
			return transformContent(tagContent, expressionValue, Language.Jsp, targetPublishingLanguage, tag);
		} else if (targetPublishingLanguage.equals("dotnet")) {
			return transformContent(tagContent, expressionValue, Language.DotNet, targetPublishingLanguage, tag);
		} else {
			return transformContent(tagContent, expressionValue, Language.Unknown, targetPublishingLanguage, tag);
		}
	}

	private String transformContent(final String content, final String expressionValue, final Language transformInto, final String targetPublishingLanguage, final Tag tag) throws TCDLTransformerException {
		final StringBuilder stringBuilder = new StringBuilder();
		// Unknown is refused here. getTransformedTag then wraps the exception with the tag,
		// expression and language.
		if ((transformInto != Language.DotNet) && (transformInto != Language.Jsp)) {
			LOG.error("Error, publication into language='{}' is not supported for tag='{}'",
					targetPublishingLanguage, (tag.getNamespace() + ":" + tag.getName()));
			throw new TCDLTransformerException(	"Error, publication into language='" + targetPublishingLanguage + "' is not supported for this tag");
		}
		
		final String contextTagName = getContextTagName("if", transformInto);
		
		stringBuilder.append("<");
		stringBuilder.append(contextTagName);
		stringBuilder.append(" expression=\"");
		stringBuilder.append(expressionValue);
		stringBuilder.append("\"");
		// The DotNet output is a server control, so it needs runat="server".
		if (transformInto == Language.DotNet) {
			stringBuilder.append(" runat=\"server\"");
		}
		// An open/close pair is always written, even for an empty body. For example, DotNet with
		// expression "a" and body "b" gives <context:If expression="a"
		// runat="server">b</context:If>.
		stringBuilder.append(">");
		stringBuilder.append(content);
		stringBuilder.append("</");
		stringBuilder.append(contextTagName);
		stringBuilder.append(">");
		return stringBuilder.toString();
	}
}
