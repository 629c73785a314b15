package com.eldatra.webbrowser.browser.dummy;

/**
 * Identifies a html/xml node HTML form element as defined by the DOM. HTML forms are elements such as the one in
 * the html example below:
 * <pre>
 * &lt;html&gt;
 * &lt;head&gt;...&lt;/head&gt;
 * &lt;body&gt;
 *    &lt;div id="div1"&gt;&lt;/div&gt;
 *    &lt;div id="div2"&gt;
 *       &lt;form action="http://shop.example/mycart"&gt;
 *        &lt;input type="text" length="20"&gt;
 *           &lt;input type="submit" value="Submit Query"&gt;
 *        &lt;/form&gt;
 *    &lt;/div&gt;
 * &lt;/body&gt;
 * &lt;/html&gt;
 * </pre>
 *
 */
public class FormIdentifier extends ElementIdentifier {
    private String m_action;
    
    /**
     * Creates/returns.
     */
    public FormIdentifier() {
        // The element type is fixed at FORM on construction; subclasses and callers never set it
        // themselves.
        setElementType(ElementType.FORM);
    }
    
    /**
     * 
     * @param action the action of the form.
     */
    public void setAction(String action) {
        // The action is kept as given; it may be relative, empty or null, because nothing here
        // checks it.
        m_action = action;
    }
    
    /**
     * 
     * @return the action of the form
     */
    public String getAction() {
        return m_action;
    }
    
}
