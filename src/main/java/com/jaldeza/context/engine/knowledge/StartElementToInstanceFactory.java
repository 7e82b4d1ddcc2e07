/*
 * Creates instances of a class from a StAX start element by reflection. The constructor picks a
 * public constructor whose parameter count equals the number of attribute names, plus one when the
 * element is named, and newInstance reads those attributes in the order given and passes them as
 * strings. A missing attribute becomes a null argument.
 */
package com.jaldeza.context.engine.knowledge;

import com.jaldeza.context.common.lang.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This assumes constructor parameters are simple String arguments to create persistence objects.  For a named
 * element the name is passed as the first argument.
 */
class StartElementToInstanceFactory<T> {

    private static final Logger LOG = LoggerFactory.getLogger(StartElementToInstanceFactory.class);

    /**
     * A copy made in the constructor sets the order in which attribute values become constructor
     * arguments.
     */
    private String[] instantiationArgumentNames;

    /**
     * Number of constructor parameters expected: one per attribute name, plus one for the name
     * when the element is named.
     */
    private int argumentsSize;

    private Constructor<T> constructor;

    public StartElementToInstanceFactory(Class<T> clazz, String[] instantiationArgumentNames, boolean namedElement) {

        this.argumentsSize = instantiationArgumentNames.length;
        this.instantiationArgumentNames = Arrays.copyOf(instantiationArgumentNames, this.argumentsSize);

        if (namedElement) {

            // We add one as we have a name string for the constructor
            this.argumentsSize++;
        }

        // Find the constructor taking the expected number of arguments
        this.constructor = locateConstructor(clazz, this.argumentsSize);
    }

    /**
     * The name is added only when it is non-null, so a named factory given a null name is one
     * argument short. For example, attribute names {a, b} with namedElement true expect 3
     * arguments, and a null name gives "3 expected arguments, but 2 found".
     */
    public T newInstance(String name, StartElement startElement) {

        List<String> arguments = new ArrayList<String>();

        if (name != null) {
            arguments.add(name);
        }

        for (String argumentName : instantiationArgumentNames) {

            Attribute attribute = startElement.getAttributeByName(new QName(argumentName));
            if (attribute != null) {
                arguments.add(StringUtils.flatten(attribute.getValue()));
            } else {
                // Missing attributes are passed as null arguments
                LOG.debug("Cannot find attribute {} defaulting to null", argumentName);
                arguments.add(null);
            }
        }

        return newInstance(arguments.toArray(new String[arguments.size()]));
    }

    /**
     * Every reflective failure is rethrown as an unchecked IllegalStateException, and wrong
     * argument counts are reported against argumentsSize.
     */
    public T newInstance(String[] arguments) {

        try {
            return constructor.newInstance((Object[]) arguments);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(
                argumentsSize + " expected arguments, but " + arguments.length + " found", e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the first public constructor with a matching parameter count, in the order
     * getConstructors returns them, which the JDK does not guarantee. Parameter types are not
     * checked, and a class with no match makes the factory's constructor throw
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private Constructor locateConstructor(Class<T> targetClass, int noArguments) {

        Constructor locatedConstructor = null;
        Constructor<T>[] constructors = (Constructor<T>[]) targetClass.getConstructors();
        for (Constructor<T> candidateConstructor : constructors) {

            if (candidateConstructor.getParameterTypes().length == noArguments) {
                locatedConstructor = candidateConstructor;
                break;
            }
        }

        if (locatedConstructor == null) {
            throw new IllegalArgumentException("Cannot find constructor for " + targetClass.getName() +
                " with " + noArguments + "  String arguments");
        }

        return locatedConstructor;
    }
}
