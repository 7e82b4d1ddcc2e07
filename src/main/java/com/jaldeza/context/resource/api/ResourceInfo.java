/*
 * Serializable contract exposing only a resource's last-modified time as a long.
 */
package com.jaldeza.context.resource.api;

import java.io.Serializable;

public interface ResourceInfo extends Serializable
{
    long getLastModified();
}
