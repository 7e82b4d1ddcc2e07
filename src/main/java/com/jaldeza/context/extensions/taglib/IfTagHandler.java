package com.jaldeza.context.extensions.taglib;

import com.jaldeza.context.api.exception.VocabularyException;

import java.io.IOException;

/**
 * Tag that decides whether something should be shown if an expression is true.
 * 
 */
public class IfTagHandler extends AbstractTagHandler {

    private static final long serialVersionUID = -3608581632374956321L;

    @Override
    protected int handleEvaluation() throws VocabularyException, IOException {
        Boolean result = getExpressionEngine().evaluateBooleanExpression(getExpression());
        // Null counts as false and is checked first so unboxing cannot throw; true includes the
        // body directly.
        return result != null && result ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }
}
