/*
 * JEXL arithmetic that lets values implementing ComparableAndCoercible drive comparisons, and that
 * turns some additions into string concatenation. JEXL calls compare for relational operators and
 * add for the plus operator on this instance.
 */
package com.jaldeza.context.engine.expressions;

import com.jaldeza.context.api.types.ComparableAndCoercible;

import org.apache.commons.jexl2.JexlArithmetic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextArithmetic extends JexlArithmetic {

    private static final Logger LOG = LoggerFactory.getLogger(ContextArithmetic.class);

    public ContextArithmetic() {
        // The true flag selects JEXL's lenient arithmetic mode.
        super(true);
    }

    @Override
    protected int compare(Object left, Object right, String operator) {
        if (left instanceof ComparableAndCoercible) {
            ComparableAndCoercible<Object> comparable = (ComparableAndCoercible<Object>) left;
            // The right operand is coerced by the left value before comparing, so a plain operand
            // on the right is compared in the left value's own terms.
            return comparable.compareTo(comparable.coerce(right));
        } else if (right instanceof ComparableAndCoercible) {
            ComparableAndCoercible<Object> comparable = (ComparableAndCoercible<Object>) right;
            // With the special value on the right, the comparison runs from its side and is
            // negated to keep left-versus-right meaning; for example, right greater than left
            // gives a positive result, negated to negative, meaning left < right.
            return -comparable.compareTo(comparable.coerce(left));
        } else {
            return super.compare(left, right, operator);
        }
    }

    @Override
    public Object add(Object left, Object right) {
        try {
            // A Boolean on the left is joined as text instead of added; for example, true + 1
            // gives "true1".
            if (left instanceof Boolean) {
                return toString(left).concat(toString(right));
            } else {
                return super.add(left, right);
            }
        } catch (ArithmeticException ae) {
            LOG.warn("Adding two operands caused an ArithmeticException, please check values converted types", ae);
            return toString(left).concat(toString(right));
        }
    }
}
