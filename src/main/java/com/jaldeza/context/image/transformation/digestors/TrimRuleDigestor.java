/*
 * Turns a 'trim' rule into a TrimRuleTransformer. The argument is split on '~' into one to four
 * pixel values, each optionally suffixed 'px'. The count of values chooses the constructor: one
 * value for all sides; top-bottom and left-right; top, left-right and bottom; or top, right,
 * bottom and left. Both fragments are consumed only after a transformer has been added.
 */
package com.jaldeza.context.image.transformation.digestors;

import com.jaldeza.context.common.lang.NumberUtils;
import com.jaldeza.context.image.api.exception.UriParsingException;
import com.jaldeza.context.image.transformation.context.ImageTransformationContext;
import com.jaldeza.context.image.transformers.TrimRuleTransformer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class TrimRuleDigestor extends AbstractRuleDigestor {

    private static final String TRIM_RULE_NAME = "trim";
    /**
     * Digits with an optional 'px' suffix: '10px' and '10' both match with group 1 '10', while
     * 'px' alone matches with an empty group 1.
     */
    private static final String PATTERN_TO_EXTRACT_NUMBERS = "([0-9]*)(px)?";
    private static final Pattern PATTERN_NUMBERS = Pattern.compile(PATTERN_TO_EXTRACT_NUMBERS);
    private static final int LENGTH_3 = 3;
    private static final int LENGTH_4 = 4;

    @Override
    public void digestUriFragments(ImageTransformationContext context) throws UriParsingException {

        String trimParams = getArgument(context);
        // String.split drops trailing empty strings, so '10~' yields one chunk and is treated as a
        // single value. '~10' yields ['', '10'] and fails on the empty first chunk.
        String[] args = trimParams.split("~");

        if (args.length == 1) {
            Integer singleSide = extractIntegerValueFromStringWithPxSuffix(args[0]);
            context.addTransformer(new TrimRuleTransformer(singleSide));
        } else if (args.length == 2) {
            // For example, '10px~20' gives topAndBottom 10 and leftAndRight 20.
            Integer topAndBottom = extractIntegerValueFromStringWithPxSuffix(args[0]);
            Integer leftAndRight = extractIntegerValueFromStringWithPxSuffix(args[1]);
            context.addTransformer(new TrimRuleTransformer(topAndBottom, leftAndRight));
        } else if (args.length == LENGTH_3) {
            Integer top = extractIntegerValueFromStringWithPxSuffix(args[0]);
            Integer leftAndRight = extractIntegerValueFromStringWithPxSuffix(args[1]);
            Integer bottom = extractIntegerValueFromStringWithPxSuffix(args[2]);
            context.addTransformer(new TrimRuleTransformer(top, leftAndRight, bottom));
        } else if (args.length == LENGTH_4) {
            Integer top = extractIntegerValueFromStringWithPxSuffix(args[0]);
            Integer right = extractIntegerValueFromStringWithPxSuffix(args[1]);
            Integer bottom = extractIntegerValueFromStringWithPxSuffix(args[2]);
            Integer left = extractIntegerValueFromStringWithPxSuffix(args[LENGTH_3]);
            context.addTransformer(new TrimRuleTransformer(top, right, bottom, left));
        } else {
            throw new UriParsingException("This trim rule" + trimParams + " is wrong. Consists of more than "
                    + LENGTH_4 + " chunks");
        }

        // Reached only when one of the four branches added a transformer; five or more chunks
        // throw first and leave the fragments in place.
        context.removeUndigestedUriFragments(2);
    }

    private Integer extractIntegerValueFromStringWithPxSuffix(String string) throws UriParsingException {
        Matcher matcher = PATTERN_NUMBERS.matcher(string);
        // The empty check rejects an empty chunk, which the pattern alone would accept; 'px' still
        // passes and hands an empty group to NumberUtils.toInteger.
        if (!matcher.matches() || string.equals("")) {
            throw new UriParsingException("Unable to extract integer value from provided rule");
        }
        return NumberUtils.toInteger(matcher.group(1));
    }

    @Override
    public List<String> getSupportedFragmentNames() {
        return getSupportedFragments(TRIM_RULE_NAME);
    }

}
