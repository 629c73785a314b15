package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventObject;

/**
 * A request for a new window. An OpenWindowListener puts the browser that is to show it in
 * browser; left null, the window is not opened.
 */
public class WindowEvent extends EventObject {
    /**
     * A disposed browser counts as null, and the window is blocked.
     */
    public Browser browser;

    public WindowEvent(Object source) {
        super(source);
    }
}
