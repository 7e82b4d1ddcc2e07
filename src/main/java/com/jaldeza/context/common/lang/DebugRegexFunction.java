/*
 * Removes the text captured by each regex group from an input that matches the whole pattern,
 * logging the matches at debug level. Characters inside captured ranges are set to zero in a char
 * array, and every nonzero character is then copied out. For example, pattern a(b)c on "abc" gives
 * "ac". Input that does not match is returned unchanged.
 */
package com.jaldeza.context.common.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Produce a Function object that removes the text of the matched regex groups
 * from an incoming string, logging the matches.
 */
public class DebugRegexFunction implements Function<String, String> {

	private static final Logger LOG = LoggerFactory.getLogger(DebugRegexFunction.class);
	private Pattern pattern;
	
	public DebugRegexFunction(Pattern pattern) {
		this.pattern = pattern;
	};
	
	@Override
	public String apply(String input) {
		Matcher matcher = pattern.matcher(input);
		
		String output;
		if (matcher.matches()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Match " + input + " to " + pattern.pattern() + " with " + matcher.groupCount() + " groups");
			}
			
			int count = 0;
			// groupCount excludes group 0, so adding one gives the loop's exclusive upper bound.
			int groupCounts = matcher.groupCount() + 1;
			
			char[] characters = input.toCharArray();
			
			// group #0 is entire expression, so should be ignored.
			for (int group = 1; group < groupCounts; group++) {
				int start = matcher.start(group);
				int end = matcher.end(group);
				
				// A group that took no part in the match reports start -1 and is skipped.
				if (start != -1) {
					// Erase value
					for (int i = matcher.start(group); i < matcher.end(group); i++) {
						characters[i] = 0;
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("Matcher " + count + " : " + start + " to " + end + " is " + matcher.group(group));
					}
				}
			}
			
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < input.length(); i++) {
				// Zero marks erased characters, so a zero character already present in the input
				// is dropped as well.
				if (characters[i] != 0) {
					sb.append(characters[i]);
				}
			}
			
			output = sb.toString();
		} else {
			if (LOG.isTraceEnabled()) {
				LOG.trace("No Match " + input + " to " + pattern.pattern());
			}
			output = input;
		}

		return output;
	}
}
