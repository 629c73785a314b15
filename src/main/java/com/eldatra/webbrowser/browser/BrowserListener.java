/*
 * Callback interface that receives each BrowserEvent through browserEventOccurred.
 */
package com.eldatra.webbrowser.browser;

import java.util.EventListener;

public interface BrowserListener extends EventListener
{
    void browserEventOccurred(BrowserEvent event);
}
