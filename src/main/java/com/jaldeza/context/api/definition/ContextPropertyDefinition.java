package com.jaldeza.context.api.definition;

import java.io.Serializable;
import java.util.List;

/**
 * Definition of a known property which is a part of an Aspect.
 *
 * Each property holds an expression that gives an indication that helps the resolver discover
 * and calculate its value. This is only necessary when the property cannot be found as a member of
 * the source input but instead has to be calculated from this one.
 */
public interface ContextPropertyDefinition extends Serializable {
    /**
     * @return the name of the aspect to which the current property definition belongs to.
     */
    String getAspectName();

    /**
     * @return the name of the property.
     */
    ContextPropertyName getName();

    /**
     * @return the local name of the property within its aspect.
     */
    String getPropertyName();

    /**
     * @return the content of the property expression if available or null otherwise.
     */
    String getExpression();

    /**
     * @return the type of the property.
     */
    ContextPropertyType getType();

    /**
     * Returns the trust of the property expression (if any).
     *
     * @return the trust for this expression (if any) or -1 otherwise.
     */
    int getExpressionTrust();

    /**
     * Returns true in case a property definition expression.
     *
     * @return whether this property definition has an expression or not
     */
    boolean hasExpression();

    /**
     * @return the default value of the property (if any) or null otherwise.
     */
    Object getDefaultValue();

    /**
     * @return true if this property is an identifying one false otherwise.
     */
    boolean isIdentifier();

    /**
     * @return the aspect-qualified names of the properties this one requires, or null.
     */
    List<String> getRequires();

    boolean hasRequires();

    /**
     * @return the aspect-qualified names of the properties this one implies, or null.
     */
    List<String> getImplies();

    boolean hasImplies();

}
