package com.eldatra.other.org.eclipse.swt.browser;

import java.util.EventObject;

/**
 * A change of the browser's location. Setting doit to false in LocationListener.changing cancels
 * the navigation.
 */
public class LocationEvent extends EventObject {
    public String location;
    /**
     * Only changing listeners can cancel; doit is ignored after changed.
     */
    public boolean doit = true;

    public LocationEvent(Object source) {
        super(source);
    }
}
