/*
 * Holds a property name made of an aspect part and a local part, which are joined with a dot into
 * a qualified form once, at construction. Instances are built either from the two parts or by
 * parsing the dotted form back into them. Equality and hashing use only the two parts, so the
 * cached qualified name never takes part in them.
 */
package com.jaldeza.context.api.definition;

import java.io.Serializable;

import org.springframework.core.style.ToStringCreator;

public class GenericContextPropertyName implements ContextPropertyName, Serializable {

    private String aspectName;
    private String localPropertyName;
    private String aspectQualifiedName;

    public GenericContextPropertyName(String aspectName, String localPropertyName) {
        this.aspectName = aspectName;
        this.localPropertyName = localPropertyName;
        initialise();
    }

    /**
     * Splits on a literal dot, so "user.locale" gives aspect "user" and local "locale"; with
     * assertions disabled, "a.b.c" keeps only "a" and "b", and a name without a dot throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GenericContextPropertyName fromAspectQualifiedName(String aspectQualifiedName) {
        String[] parts = aspectQualifiedName.split("\\.");
        assert parts.length == 2 : "Aspect qualified name does not have two parts : " + aspectQualifiedName;
        return new GenericContextPropertyName(parts[0], parts[1]);
    }

    /**
     * A null part becomes the text "null", so the parts (null, "x") give "null.x".
     */
    private void initialise() {
        this.aspectQualifiedName = aspectName + "." + localPropertyName;
    }

    public String getAspectQualifiedName() {
        return aspectQualifiedName;
    }

    public String getAspectName() {
        return aspectName;
    }

    public String getLocalPropertyName() {
        return localPropertyName;
    }

    /**
     * Null parts hash as 0, which keeps the hash consistent with the null-aware equals below.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((aspectName == null) ? 0 : aspectName.hashCode());
        result = prime * result + ((localPropertyName == null) ? 0 : localPropertyName.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a base instance.
        if (getClass() != obj.getClass())
            return false;
        GenericContextPropertyName other = (GenericContextPropertyName) obj;
        if (aspectName == null) {
            if (other.aspectName != null)
                return false;
        } else if (!aspectName.equals(other.aspectName))
            return false;
        if (localPropertyName == null) {
            if (other.localPropertyName != null)
                return false;
        } else if (!localPropertyName.equals(other.localPropertyName))
            return false;
        return true;
    }

    public String toString() {
        return new ToStringCreator(this).append("aspectQualifiedName", aspectQualifiedName).toString();
    }

}
