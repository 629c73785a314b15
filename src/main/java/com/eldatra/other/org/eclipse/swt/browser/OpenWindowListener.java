package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventListener;

/**
 * Every listener is called, and the last one to set browser decides.
 */
public interface OpenWindowListener extends EventListener {
    /** A new window is requested (NewWindow2). */
    void open(WindowEvent event);
}
