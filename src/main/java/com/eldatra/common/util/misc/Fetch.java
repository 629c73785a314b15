package com.eldatra.common.util.misc;

/**
 * Access to the Fetch settings, which are system properties.
 */
public class Fetch
{
    private Fetch()
    {
    }

    /**
     * @return the value of the system property, or null when it is not set
     */
    public static String getFetchProperty(String name)
    {
        // The property is read on every call, so later changes are seen.
        return System.getProperty(name);
    }
}
