package com.jaldeza.context.common.net;

import static org.junit.Assert.assertEquals;

import com.jaldeza.context.common.net.HttpCookieParser.Cookie;

import java.util.List;

import org.junit.Test;

public class HttpCookieParserTest {

    @Test
    public void splitsPairsAndKeepsValueAfterFirstEquals() {
        List<Cookie> cookies = HttpCookieParser.parse("a=1; context=version~1|dw~320;b=x=y;");
        assertEquals(3, cookies.size());
        assertEquals("context", cookies.get(1).getName());
        assertEquals("version~1|dw~320", cookies.get(1).getValue());
        assertEquals("x=y", cookies.get(2).getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void pairWithoutEqualsIsRejected() {
        HttpCookieParser.parse("a=1; broken");
    }
}
