package com.jaldeza.context.engine.vocabulary.translators;

import com.jaldeza.context.api.definition.ContextPropertyName;
import com.jaldeza.context.api.definition.ContextPropertyType;
import com.jaldeza.context.engine.vocabulary.translators.values.ValueConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A property translator which translates from a screen color depth to a power of 2 and back. For instance 24 bit color depth (RGB888) would be translated
 * to 16777216 (2 power 24) and 16 bit color depth (RGB565) to 65536 (2 power 16) and back again.
 * </p>
 */
public class PowerOfTwoTranslator extends AbstractPropertyTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(PowerOfTwoTranslator.class);

    private ValueConverter valueConverter;

    public PowerOfTwoTranslator(ContextPropertyName propertyName, ContextPropertyName translatedPropertyName) {
        valueConverter = new ValueConverter();
        setPropertyName(propertyName);
        setTranslatedPropertyName(translatedPropertyName);
    }

    @Override
    public Object translateValue(Object propertyValue) {
        // The input may be any value the converter turns into an Integer.
        int propertyValueAsInt = (Integer) valueConverter.convert(propertyValue, ContextPropertyType.INTEGER);
        // Exact only for exponents 0 to 30; for example, 24 gives 16777216. From 31 up the
        // long-to-int cast wraps, so 31 gives -2147483648.
        int powerOfTwo = (int) Math.round(Math.pow(2, propertyValueAsInt));
        LOG.debug("2 to the power of {} is {}", propertyValueAsInt, powerOfTwo);
        return powerOfTwo;
    }

    @Override
    public Object translateValueBack(Object propertyValue) {
        int propertyValueAsInt = (Integer) valueConverter.convert(propertyValue, ContextPropertyType.INTEGER);
        // This is a rounded base-2 logarithm: 65536 gives 16 and 100 gives 7. Zero and negative
        // inputs give 0.
        int reversePowerOfTwo = (int) Math.round(Math.log(propertyValueAsInt) / Math.log(2));
        LOG.debug("{} is the power of 2 of {}", propertyValueAsInt, reversePowerOfTwo);
        return reversePowerOfTwo;
    }

}
