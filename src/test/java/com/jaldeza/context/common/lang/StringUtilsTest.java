package com.jaldeza.context.common.lang;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void joinWithoutSeparatorUsesSpaces() {
        assertEquals("a b", StringUtils.join(Arrays.asList("a", "b")));
        assertEquals("a b", StringUtils.join(new String[] {"a", "b"}));
    }

    @Test
    public void flattenTurnsLineBreaksIntoSpacesAndKeepsOtherSpacing() {
        assertEquals("a b c  d", StringUtils.flatten("a\r\nb\nc  d"));
    }
}
