/*
 * Stand-in for com.tridion.tcdl.TagHandler of the TCDL engine (not served by any registry), written from
 * this project's implementations (transformer.*): transforms a tag at publish time. doEndTag returns
 * the markup that replaces the tag.
 */
package com.tridion.tcdl;

public interface TagHandler {

    int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException;

    String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException;

    boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag);
}
