package com.eldatra.webbrowser.browser.dummy;

/**
 * Identifies a hyperlink (as in an html anchor link) inside a document.
 *
 */
public class AnchorIdentifier extends ElementIdentifier {
    private String m_href;
    
    /**
     * Creates/returns.
     */
    public AnchorIdentifier() {
        // The element type is fixed at construction, so every anchor identifier reports ANCHOR
        // without the caller setting it.
        setElementType(ElementType.ANCHOR);
    }
    
    /**
     * 
     * @param href the href of the anchor. The href does not need to be in absolute/fully canonicalized form.
     */
    public void setHref(String href) {
        // The href is stored exactly as given, with no null check or canonicalization, so
        // comparisons against it must allow relative forms.
        m_href = href;
    }
    
    /**
     * 
     * @return the href of the anchor, as it was set
     */
    public String getHref() {
        return m_href;
    }
}
