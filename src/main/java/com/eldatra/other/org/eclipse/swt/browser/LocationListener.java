package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventListener;

/**
 * Listeners are called in the order they were added.
 */
public interface LocationListener extends EventListener {
    /** Before a navigation (BeforeNavigate2); the event is a LocationEvent2. */
    void changing(LocationEvent event);

    /** After the top-level document's location changed (NavigateComplete2). */
    void changed(LocationEvent event);
}
