package com.eldatra.webbrowser.browser.dummy;

/**
 * Identifies an element of an html/xml document by its type.
 */
public class ElementIdentifier {
    /**
     * Null until setElementType is called; there is no other state.
     */
    private ElementType m_elementType;

    /**
     * @param elementType the type of the element
     */
    public void setElementType(ElementType elementType) {
        m_elementType = elementType;
    }
}
