/*
 * Parses a width-by-height argument such as '200x100' into two Integers, throwing
 * UriParsingException when the text does not fit the pattern or a number cannot be converted.
 * Parsing happens once, in the constructor, so an instance exists only after a successful parse.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.common.lang.NumberUtils;
import com.jaldeza.context.image.api.exception.UriParsingException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionsArgument {

    private static final Logger LOG = LoggerFactory.getLogger(DimensionsArgument.class);
    /**
     * Every part is optional: '200x100' gives groups 200 and 100, 'x100' gives an empty first
     * group and 100, and '200' leaves the second group unmatched. Because the 'x' is optional too,
     * '200100' also matches, with the greedy first group taking all digits as width.
     */
    private static final String PATTERN_AS_STRING = "([0-9]*)(?:x)?([0-9]+)?";
    private static final Pattern PATTERN = Pattern.compile(PATTERN_AS_STRING);
    private static final int REGEX_HEIGHT_POSITION = 2;
    private Integer width;
    private Integer height;

    public DimensionsArgument(String argument) throws UriParsingException {
    	init(argument);
    }

    private void init(String argument) throws UriParsingException {
    	Matcher matcher = PATTERN.matcher(argument);
    	if (matcher.matches()) {
    		LOG.debug("Argument matches with {} groups", matcher.groupCount());

			try {
				// Group 1 is empty rather than null when no digits precede the x, while group 2 is
				// null when absent; both are passed to NumberUtils.toInteger as they are.
				width = NumberUtils.toInteger(matcher.group(1));
				height = NumberUtils.toInteger(matcher.group(REGEX_HEIGHT_POSITION));   
			} catch (NumberFormatException e) {
				// Conversion failures are rethrown as UriParsingException, so callers handle a
				// single exception type.
				throw new UriParsingException("An error occurred during conversion to Integer: ", e);
			}
    		

    		LOG.debug("Argument {} x {}", width, height);
    	} else {
            throw new UriParsingException("Argument " + argument + " does not match " + PATTERN_AS_STRING);
    	}
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

}
