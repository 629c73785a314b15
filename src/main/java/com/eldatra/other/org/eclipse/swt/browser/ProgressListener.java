package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventListener;

/**
 * completed comes after any pending setText HTML has been written.
 */
public interface ProgressListener extends EventListener {
    /** The load progressed (ProgressChange). */
    void changed(ProgressEvent event);

    /** The top-level document completed (DocumentComplete), once per load. */
    void completed(ProgressEvent event);
}
