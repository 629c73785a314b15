package com.eldatra.webbrowser.browser.dummy;

/**
 * Identifies a html/xml node HTML input element as defined by the DOM.
 * 
 *
 */
public class InputIdentifier extends ElementIdentifier {
    public InputIdentifier() {
        // The type is fixed at INPUT, the only setup this identifier does.
        setElementType(ElementType.INPUT);
    }
}
