/*
 * Stand-in for com.tridion.tcdl.TagRenderer of the TCDL engine (not served by any registry), written from
 * this project's implementations (renderer.*): renders a tag at request time. doStartTag returns 0 to
 * render the tag body and 1 to skip it; doEndTag returns what replaces the tag.
 */
package com.tridion.tcdl;

public interface TagRenderer {

    int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException;

    String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException;

    boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag);
}
