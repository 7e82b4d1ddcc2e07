/*
 * Names a context property three ways: its aspect, its local name within that aspect, and the
 * aspect-qualified form.
 */
package com.jaldeza.context.api.definition;

public interface ContextPropertyName {

    String getAspectName();

    String getLocalPropertyName();

    String getAspectQualifiedName();
}
