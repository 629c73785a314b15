package com.eldatra.common.util.misc;

import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public class RegExps
{
    private RegExps()
    {
    }

    /**
     * @return true when the pattern is found anywhere in the value
     */
    public static boolean contains(String value, String pattern)
    {
        // find, not matches, so "b" is found in "abc"; the pattern is compiled on every call.
        return Pattern.compile(pattern).matcher(value).find();
    }
}
