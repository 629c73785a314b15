package com.eldatra.webbrowser.browser;

/**
 * Element identifier for an anchor element; the element type is fixed to ANCHOR at construction
 * and the href is held as given, null until set.
 */
public class AnchorIdentifier extends ElementIdentifier {

    // -------------------------------------------------------------------------
    // * Vars

    private String m_href;

    // -------------------------------------------------------------------------
    // * Constructor - Creator

    public AnchorIdentifier() {
        super();

        // Set after super() so this type replaces whatever default the base constructor may
        // assign.
        setElementType(ElementType.ANCHOR);
    }

    // -------------------------------------------------------------------------
    // * Methods

    /**
     * Set the href property this anchor.
     * 
     * @param href
     */
    public void setHref(String href) {
        m_href = href;
    }

    /**
     * Get the href property of this anchor.
     * 
     * @return the href
     */
    public String getHref() {
        return m_href;
    }

}
