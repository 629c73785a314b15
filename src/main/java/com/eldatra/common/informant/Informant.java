package com.eldatra.common.informant;

import com.eldatra.common.error.FetchRuntimeException;

/**
 * Tells callers about code paths that exist but do not work yet.
 */
public class Informant
{
    private Informant()
    {
    }

    /**
     * Every call throws, so no code after the call runs.
     */
    public static void notYetImplemented()
    {
        throw new FetchRuntimeException("Not yet implemented.");
    }
}
