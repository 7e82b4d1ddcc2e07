/*
 * Resource whose static from method creates instances through one shared ResourceFactory built
 * when the class is initialized.
 */
package com.jaldeza.context.resource;

public class Resource extends AbstractResource {
    private static final ResourceFactory FACTORY = new ResourceFactory();

    public static Resource from(String fileName) {
        return FACTORY.create(fileName);
    }
}
