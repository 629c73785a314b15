package com.eldatra.common.util.swing;

import javax.swing.UIManager;

import com.eldatra.common.error.FetchRuntimeException;

/**
 * Swing window helpers.
 */
public class Windows
{
    private Windows()
    {
    }

    /**
     * Sets the look and feel of the Fetch programs: the platform's own.
     */
    public static void setFetchLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
            // Any failure, including an unsupported look and feel, becomes unchecked.
            throw new FetchRuntimeException(e);
        }
    }
}
