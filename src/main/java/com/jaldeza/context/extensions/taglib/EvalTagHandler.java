/*
 * Evaluates the tag's expression as a string against the current claim store and prints the result
 * to the page output, ignoring any tag body.
 */
package com.jaldeza.context.extensions.taglib;

import com.jaldeza.context.api.exception.VocabularyException;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Tag handler for printing evaluated expression from the claim store.
 * 
 */
public class EvalTagHandler extends AbstractTagHandler {

    private static final long serialVersionUID = -6266914213982768571L;

    @Override
    protected int handleEvaluation() throws VocabularyException, IOException {
        JspWriter w = this.pageContext.getOut();
        // getExpressionEngine builds a new engine on each call, bound to the claim store that
        // WebContext holds at that moment.
        String evaluated = getExpressionEngine().evaluateStringExpression(getExpression());

        w.print(evaluated);

        // The printed value is the tag's whole output, so any body content is never rendered.
        return SKIP_BODY;
    }
}
