/*
 * Event object that carries a BrowserEventType along with its source; toString returns that type's
 * name.
 */
package com.eldatra.webbrowser.browser;

import java.util.EventObject;

public class BrowserEvent extends EventObject
{
    private final BrowserEventType m_type;

    public BrowserEvent(Object source, BrowserEventType type)
    {
        super(source);
        m_type = type;
    }

    public BrowserEventType getType()
    {
        return m_type;
    }

    public String toString()
    {
        return this.getType().toString();
    }
}
