package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventObject;

/**
 * Progress of the browser's current load.
 */
public class ProgressEvent extends EventObject {
    /**
     * Both stay 0 in the event passed to completed.
     */
    public int current;
    public int total;

    public ProgressEvent(Object source) {
        super(source);
    }
}
