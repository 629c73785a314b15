package com.eldatra.webbrowser.browser.dummy;

/**
 * Very light weight class representing distinct element types/tags in an html/xml document.
 *
 */
public class ElementType {
    /**
     * These three instances are the only ones possible, since the constructor is private. Identity
     * comparison with == is therefore enough to tell element types apart.
     */
    public static final ElementType ANCHOR = new ElementType("A");
    public static final ElementType INPUT = new ElementType("INPUT");
    public static final ElementType FORM = new ElementType("FORM");

    private final String m_htmlTag;
    
    /**
     * Private so that no tag outside the three constants can be made.
     */
    private ElementType(String htmlTag) {
        m_htmlTag = htmlTag;
    }
    
    /**
     * 
     * @return the html tag of this element type.
     */
    public String getHtmlTag() {
        return m_htmlTag;
    }
    
    /**
     * 
     * @return the html tag of this element type.
     */
    public String toString() {
        // Returns the bare tag, for example "A" for ANCHOR, so logging an element type shows its
        // tag.
        return getHtmlTag();
    }
}
