package com.eldatra.common.error;

/**
 * Unchecked exception used throughout the Fetch code for failures that callers are not expected
 * to recover from.
 */
public class FetchRuntimeException extends RuntimeException
{
    /**
     * The message is used as given; there is no cause.
     */
    public FetchRuntimeException(String message)
    {
        super(message);
    }

    /**
     * The cause's toString() becomes the message.
     */
    public FetchRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
