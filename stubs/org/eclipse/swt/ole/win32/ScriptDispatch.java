/*
 * Stand-in for Internet Explorer's document objects (IHTMLDocument2, elements, collections),
 * part of the Windows OLE stand-in: each is an object kept in the page, in window.__ole under its
 * dispatch address, and read, written and called by name through SWT's Browser.evaluate.
 * Strings, numbers and booleans come back as such, objects as new ScriptDispatches, undefined
 * and null as an empty Variant, and a script error as a failed call (null). Where WebKit lacks a
 * name Internet Explorer has, it is answered here: sourceIndex (the index in document.all) and
 * the document's mimeType (its content type). Not Microsoft's code.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.internal.ole.win32.IDispatch;

class ScriptDispatch extends IDispatch {
    private static final String PRELUDE = "var r = window.__ole || (window.__ole = {});"
            + " function get(o, n) {"
            + " if (n == 'sourceIndex' && o.nodeType == 1) return Array.prototype.indexOf.call(document.all, o);"
            + " if (n == 'mimeType' && o.nodeType == 9) return o.contentType;"
            + " return o[n]; }";

    private final Browser m_browser;

    private ScriptDispatch(Browser browser, int address) {
        super(address);
        m_browser = browser;
    }

    /**
     * @param expression script for the value; r[address] is an object handed out before
     */
    static Variant evaluate(Browser browser, String expression) {
        int address = newAddress();
        Object result;
        try {
            result = browser.evaluate(PRELUDE + " var v = " + expression + ";"
                    + " if (v === undefined || v === null) return null;"
                    + " var t = typeof v; if (t == 'string' || t == 'number' || t == 'boolean') return [v];"
                    + " r[" + address + "] = v; return [];");
        } catch (SWTException e) {
            return null;
        }
        if (!(result instanceof Object[])) return new Variant();
        Object[] array = (Object[]) result;
        if (array.length == 0) return new Variant(new ScriptDispatch(browser, address));
        if (array[0] instanceof String) return new Variant((String) array[0]);
        if (array[0] instanceof Boolean) return new Variant((Boolean) array[0]);
        // A fractional number is truncated to an int here; Internet Explorer hands it over as a
        // double.
        return new Variant(((Number) array[0]).intValue());
    }

    private String self() {
        return "r[" + getAddress() + "]";
    }

    public Variant getProperty(String name) {
        return evaluate(m_browser, "get(" + self() + ", " + quote(name) + ")");
    }

    public boolean setProperty(String name, Variant value) {
        return evaluate(m_browser, self() + "[" + quote(name) + "] = " + literal(value)) != null;
    }

    public Variant invoke(String name, Variant[] args) {
        StringBuilder call = new StringBuilder(self()).append('[').append(quote(name)).append("](");
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(literal(args[i]));
        }
        return evaluate(m_browser, call.append(')').toString());
    }

    private static String literal(Variant value) {
        switch (value.getType()) {
        case OLE.VT_BSTR:
            return quote(value.getString());
        case OLE.VT_I4:
        case OLE.VT_BOOL:
            return value.getString();
        case OLE.VT_DISPATCH:
            IDispatch dispatch = value.getDispatch();
            // Any other dispatch, such as the WebBrowser control, reaches the script as null.
            return dispatch instanceof ScriptDispatch ? ((ScriptDispatch) dispatch).self() : "null";
        default:
            return "undefined";
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
