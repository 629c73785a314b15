/*
 * Typesafe enumeration of browser event kinds, each pairing an ExplorerConstants dispatch id with
 * a readable name. The constructor is private, so only the three public constants exist and
 * instances can be compared with ==. getTypeFromExplorerTypeId maps a dispatch id back to its
 * constant and throws FetchRuntimeException, naming the id, for any other value.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.webbrowser.win32.ExplorerConstants;

public class BrowserEventType
{

    public static final BrowserEventType DOCUMENT_COMPLETE = new BrowserEventType(ExplorerConstants.DISPID_DOCUMENTCOMPLETE, "documentComplete");
    public static final BrowserEventType DOWNLOAD_COMPLETE = new BrowserEventType(ExplorerConstants.DISPID_DOWNLOADCOMPLETE, "downloadComplete");
    public static final BrowserEventType NAVIGATE_COMPLETE2 = new BrowserEventType(ExplorerConstants.DISPID_NAVIGATECOMPLETE2, "navigateComplete2");

    /**
     * For example, ExplorerConstants.DISPID_NAVIGATECOMPLETE2 returns NAVIGATE_COMPLETE2, while
     * any id outside the three listed cases throws instead of returning null.
     */
    public static BrowserEventType getTypeFromExplorerTypeId(int explorerTypeId)
    {
        BrowserEventType eventType;
        switch(explorerTypeId)
        {
            case ExplorerConstants.DISPID_DOCUMENTCOMPLETE:
            {
                eventType = DOCUMENT_COMPLETE;
                break;
            }

            case ExplorerConstants.DISPID_DOWNLOADCOMPLETE:
            {
                eventType = DOWNLOAD_COMPLETE;
                break;
            }

            case ExplorerConstants.DISPID_NAVIGATECOMPLETE2:
            {
                eventType = NAVIGATE_COMPLETE2;
                break;
            }

            default:
            {
                throw new FetchRuntimeException("Unknown Explorer type id: '" + explorerTypeId + "'.");
            }
        }

        return eventType;
    }


    private final int m_explorerTypeId;
    private final String m_name;

    private BrowserEventType(int explorerTypeId, String name)
    {
        m_explorerTypeId = explorerTypeId;
        m_name = name;
    }

    public int getExplorerTypeId()
    {
        return m_explorerTypeId;
    }

    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return this.getName();
    }



}
