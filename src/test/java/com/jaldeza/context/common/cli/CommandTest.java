/*
 * Checks Command parsing: quoted words keep their inner spaces but lose the quotes, an option
 * written --x="c d" is found by its name, and getLine rejoins the ordered arguments from a given
 * index.
 */
package com.jaldeza.context.common.cli;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandTest {

    @Test
    public void quotedWordsKeepTheirSpacesWithoutQuotes() {
        Command command = new Command("r \"a b\"  --x=\"c d\"");
        assertEquals("a b", command.get(2));
        assertEquals("c d", command.get("x"));
        assertEquals(3, command.size());
    }

    @Test
    public void getLineJoinsTheOrderedArgumentsFromAnIndex() {
        assertEquals("i \"a b\"", new Command("remote 18610 i \"a b\" --x=1 -v").getLine(3));
    }
}
