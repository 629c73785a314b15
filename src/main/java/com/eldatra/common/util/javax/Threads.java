package com.eldatra.common.util.javax;

/**
 * Thread helpers.
 */
public class Threads
{
    private Threads()
    {
    }

    /**
     * Sleeps for the given time. An interrupt ends the sleep early; the thread's interrupt flag
     * stays set so the caller can see it.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Thread.sleep clears the interrupt flag when it throws; this sets it again.
            Thread.currentThread().interrupt();
        }
    }
}
