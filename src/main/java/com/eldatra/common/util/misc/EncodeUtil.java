package com.eldatra.common.util.misc;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Encoding helpers.
 */
public class EncodeUtil
{
    private EncodeUtil()
    {
    }

    /**
     * Replaces HTML entities (named, decimal and hexadecimal) with the characters they stand for.
     *
     * @param html the HTML text; null gives null
     * @param nonBreakingSpaceAsSpace when true, the non-breaking spaces that result are plain spaces
     */
    public static String decodeHtml(String html, boolean nonBreakingSpaceAsSpace)
    {
        String decoded = StringEscapeUtils.unescapeHtml(html);

        // A null input stays null and skips the replacement.
        if (decoded != null && nonBreakingSpaceAsSpace)
        {
            // unescapeHtml turns &nbsp; into U+00A0; here "a&nbsp;b" gives "a b".
            decoded = decoded.replace('\u00a0', ' ');
        }

        return decoded;
    }
}
