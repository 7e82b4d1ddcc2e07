package com.jaldeza.context.extensions.taglib;

import com.jaldeza.context.ambient.ClaimStoreExpressionEngine;
import com.jaldeza.context.api.exception.VocabularyException;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;
import com.tridion.ambientdata.web.WebContext;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * An abstract tag handler for JSP tags, makes evaluation of expressions
 * simpler. The expression is then evaluated on the current claim store.
 */
public abstract class AbstractTagHandler extends TagSupport implements Serializable {

    private static final long serialVersionUID = 6210645795943037253L;

    private final ValueConverter valueConverter;

    private String expression;

    public AbstractTagHandler() {
        // One converter per tag instance, shared by every engine this tag creates.
        valueConverter = new ValueConverter();
    }

    @Override
    public int doStartTag() throws JspException {
        // Both checked failures are rethrown unchecked with only their message kept, so they leave
        // the tag as runtime errors rather than as JspException.
        try {
            return handleEvaluation();
        }
        catch (VocabularyException ve) {
            throw new RuntimeException("Cannot evaluate expression '" + expression + ": " + ve.getMessage());
        }
        catch (IOException ioe) {
            throw new RuntimeException("IO exception when printing result to target page: " + ioe.getMessage());
        }
    }

    /**
     * Overridden in the actual subclass, given the result of expression engine
     * evaluation, the subclass should return the correct response.
     * 
     * @return the result of the evaluation, on which logic will decide whether
     *         the body has to be shown.
     */
    protected abstract int handleEvaluation() throws VocabularyException, IOException;

    /**
     * A new engine is built on every call, reading whatever claim store is current at that moment,
     * so call it only while handling the request.
     */
    protected ClaimStoreExpressionEngine getExpressionEngine() {
        return new ClaimStoreExpressionEngine(WebContext.getCurrentClaimStore(), valueConverter);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
