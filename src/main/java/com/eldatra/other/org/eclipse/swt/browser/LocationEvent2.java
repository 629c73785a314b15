package com.eldatra.other.org.eclipse.swt.browser;

/**
 * Every LocationListener.changing event is one: it also tells the navigation's post data and
 * headers, each null when there are none.
 */
public class LocationEvent2 extends LocationEvent {
    /**
     * Decoded from the byte SAFEARRAY as UTF-8.
     */
    public String postData;
    public String headerString;

    public LocationEvent2(Object source) {
        super(source);
    }
}
