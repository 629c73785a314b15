package com.eldatra.common.gui.mvc;

import org.apache.log4j.Logger;

/**
 * Last stop for exceptions that no caller handles: they are logged with their stack trace.
 */
public class ExceptionHandler
{
    private static final Logger s_logger = Logger.getLogger(ExceptionHandler.class);

    /**
     * Only static methods; no instances are made.
     */
    private ExceptionHandler()
    {
    }

    /**
     * @param message a description of what was being done, or null
     */
    public static void handle(Throwable throwable, String message)
    {
        // A null message is replaced by a fixed text, and the stack trace is logged with it.
        s_logger.error(message == null ? "Unhandled exception" : message, throwable);
    }
}
