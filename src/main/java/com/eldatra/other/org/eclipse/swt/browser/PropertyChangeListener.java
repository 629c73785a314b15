package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventListener;

/**
 * Called only for the property name it was added under.
 */
public interface PropertyChangeListener extends EventListener {
    /** The control's PropertyChange event named the property this listener was added for. */
    void propertyChanged(String propertyName);
}
