/*
 * Prints a throwable's stack trace, with causes, into a StringWriter and returns that text.
 */
package com.eldatra.common.util.javax;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public class Throwables
{
    private Throwables()
    {
    }

    public static String getStackTraceAsString(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
