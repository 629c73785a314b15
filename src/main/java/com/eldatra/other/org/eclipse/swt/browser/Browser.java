/*
 * Hosts Internet Explorer's WebBrowser control and turns its OLE events into calls on Java
 * listener lists for location, progress, new-window, property-change and browser events. All
 * control work goes through one OleAutomation, reached by member name with OleAutomationUtils, so
 * a name the control does not know gives null, 0 or false instead of an exception. Document,
 * element and collection automations are fetched for each call and disposed in finally blocks.
 * setText and the DocumentComplete handler share m_pendingText: the HTML is held until about:blank
 * completes and is then written into that document. Element lookups walk a document's "all"
 * collection or a form's "elements" collection and test each item with the Matcher.
 */
package com.eldatra.other.org.eclipse.swt.browser;

import com.eldatra.other.swt.ole.OleAutomationUtils;
import com.eldatra.other.swt.ole.SafeArrayUtils;
import com.eldatra.webbrowser.browser.AnchorIdentifier;
import com.eldatra.webbrowser.browser.BrowserEvent;
import com.eldatra.webbrowser.browser.BrowserEventType;
import com.eldatra.webbrowser.browser.BrowserListener;
import com.eldatra.webbrowser.browser.ElementIdentifier;
import com.eldatra.webbrowser.browser.FormIdentifier;
import com.eldatra.webbrowser.browser.InputIdentifier;
import com.eldatra.webbrowser.browser.Matcher;
import com.eldatra.webbrowser.win32.ExplorerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;

/**
 * Internet Explorer's WebBrowser control (ProgID Shell.Explorer) in a Composite, driven through
 * its OleAutomation and its OLE events. Like every widget, it is used on its display's thread.
 */
public class Browser extends Composite {
    /**
     * Sent as Navigate's Flags argument when navigate is called with noReadFromCache true;
     * otherwise Flags is 0.
     */
    private static final int NAV_NO_READ_FROM_CACHE = 0x4;
    /**
     * The command and option ids passed, in that order, to ExecWB by print.
     */
    private static final int OLECMDID_PRINT = 6;
    private static final int OLECMDEXECOPT_DONTPROMPTUSER = 2;

    /**
     * Method name then argument name, so invoke calls "item" with the index as its named argument.
     */
    private static final String[] ITEM = { "item", "index" };

    /**
     * m_site hosts the control and delivers its events; m_automation is its dispatch interface,
     * used for every property read and method call, and it is disposed when this widget is.
     */
    private OleControlSite m_site;
    private OleAutomation m_automation;
    private Matcher m_matcher = new Matcher();

    /**
     * Listeners are kept in lists, so one added twice is called twice and remove drops one of the
     * copies.
     */
    private List m_locationListeners = new ArrayList();
    private List m_progressListeners = new ArrayList();
    private List m_openWindowListeners = new ArrayList();
    private List m_browserListeners = new ArrayList();
    /** Keys are property names, values the lists of their listeners. */
    private Map m_propertyChangeListeners = new HashMap();

    /** HTML that setText writes once about:blank has completed, else null. */
    private String m_pendingText;

    public Browser(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());

        // The OleFrame must exist before the control site it parents, and the automation is made
        // from that site.
        OleFrame frame = new OleFrame(this, SWT.NONE);
        m_site = new OleControlSite(frame, SWT.NONE, "Shell.Explorer");
        m_automation = new OleAutomation(m_site);

        OleListener listener = new OleListener() {
            public void handleEvent(OleEvent event) {
                oleEventOccurred(event);
            }
        };
        // Only these seven events reach oleEventOccurred; everything else from the control is seen
        // only by listeners added with addBrowserEventListener.
        int[] eventTypes = {
                ExplorerConstants.DISPID_BEFORENAVIGATE2, ExplorerConstants.DISPID_NEWWINDOW2, ExplorerConstants.DISPID_NAVIGATECOMPLETE2,
                ExplorerConstants.DISPID_DOWNLOADCOMPLETE, ExplorerConstants.DISPID_PROGRESSCHANGE, ExplorerConstants.DISPID_PROPERTYCHANGE,
                ExplorerConstants.DISPID_DOCUMENTCOMPLETE
        };
        for (int i = 0; i < eventTypes.length; i++) {
            m_site.addEventListener(eventTypes[i], listener);
        }

        // The automation made in the constructor is released here, when the widget is disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                m_automation.dispose();
            }
        });
    }

    //
    // Events
    //

    private void oleEventOccurred(OleEvent event) {
        // Each case reads the event's arguments by the positions listed in its comment, so those
        // indexes must follow the control's event signature.
        switch (event.type) {
            case ExplorerConstants.DISPID_BEFORENAVIGATE2: {
                // [pDisp, URL, Flags, TargetFrameName, PostData, Headers, Cancel]
                LocationEvent2 locationEvent = new LocationEvent2(this);
                locationEvent.location = event.arguments[1].getString();
                // PostData comes as a byte SAFEARRAY and becomes UTF-8 text, or null when the
                // variant holds no bytes.
                locationEvent.postData = SafeArrayUtils.readSafeArray(event.arguments[4]);
                locationEvent.headerString = event.arguments[5].getString();

                // Iterating a copy lets a listener add or remove listeners during the call without
                // a ConcurrentModificationException.
                for (Iterator iter = new ArrayList(m_locationListeners).iterator(); iter.hasNext();) {
                    ((LocationListener) iter.next()).changing(locationEvent);
                }

                // Any listener clearing doit cancels the navigation, since the flag stays false
                // for later listeners; setting the Cancel argument by reference tells the control.
                if (!locationEvent.doit) {
                    event.arguments[6].setByRef(true);
                }
                break;
            }

            case ExplorerConstants.DISPID_NEWWINDOW2: {
                // [ppDisp, Cancel]: the new window goes to the listener's browser, else it is blocked.
                WindowEvent windowEvent = new WindowEvent(this);

                for (Iterator iter = new ArrayList(m_openWindowListeners).iterator(); iter.hasNext();) {
                    ((OpenWindowListener) iter.next()).open(windowEvent);
                }

                // Handing over the other browser's dispatch address makes the control open the
                // window there; a missing or disposed browser sets Cancel so no window opens.
                if (windowEvent.browser != null && !windowEvent.browser.isDisposed()) {
                    event.arguments[0].setByRef(windowEvent.browser.getBrowserDispatchAddress());
                } else {
                    event.arguments[1].setByRef(true);
                }
                break;
            }

            case ExplorerConstants.DISPID_NAVIGATECOMPLETE2: {
                // [pDisp, URL]
                fireBrowserEvent(event.type);
                // Browser listeners hear every NavigateComplete2, frames included, but location
                // listeners only hear it for the top-level document.
                if (isTopLevel(event)) {
                    LocationEvent locationEvent = new LocationEvent(this);
                    locationEvent.location = event.arguments[1].getString();

                    for (Iterator iter = new ArrayList(m_locationListeners).iterator(); iter.hasNext();) {
                        ((LocationListener) iter.next()).changed(locationEvent);
                    }
                }
                break;
            }

            case ExplorerConstants.DISPID_DOWNLOADCOMPLETE: {
                fireBrowserEvent(event.type);
                break;
            }

            case ExplorerConstants.DISPID_PROGRESSCHANGE: {
                // [Progress, ProgressMax]
                ProgressEvent progressEvent = new ProgressEvent(this);
                // Both values are passed on as the control gives them, with no scaling.
                progressEvent.current = event.arguments[0].getInt();
                progressEvent.total = event.arguments[1].getInt();

                for (Iterator iter = new ArrayList(m_progressListeners).iterator(); iter.hasNext();) {
                    ((ProgressListener) iter.next()).changed(progressEvent);
                }
                break;
            }

            case ExplorerConstants.DISPID_PROPERTYCHANGE: {
                // [szProperty]
                String propertyName = event.arguments[0].getString();
                // Only listeners registered under exactly this property name are called; a name
                // with no list is ignored.
                List listeners = (List) m_propertyChangeListeners.get(propertyName);

                if (listeners != null) {
                    for (Iterator iter = new ArrayList(listeners).iterator(); iter.hasNext();) {
                        ((PropertyChangeListener) iter.next()).propertyChanged(propertyName);
                    }
                }
                break;
            }

            case ExplorerConstants.DISPID_DOCUMENTCOMPLETE: {
                // [pDisp, URL]; frames complete too, the top-level document last.
                fireBrowserEvent(event.type);
                // Frames fire DocumentComplete too, so the pending text and the completed call
                // wait for the top-level document.
                if (isTopLevel(event)) {
                    if (m_pendingText != null) {
                        // The field is cleared before writing, so the text is written once even if
                        // the write brings another top-level DocumentComplete.
                        String text = m_pendingText;
                        m_pendingText = null;
                        writeDocument(text);
                    }

                    // Listeners are told only after any pending text is written, so they see the
                    // document setText asked for.
                    ProgressEvent progressEvent = new ProgressEvent(this);

                    for (Iterator iter = new ArrayList(m_progressListeners).iterator(); iter.hasNext();) {
                        ((ProgressListener) iter.next()).completed(progressEvent);
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    private boolean isTopLevel(OleEvent event) {
        // An event is top level when its pDisp is the control's own IDispatch, compared by
        // address.
        return event.arguments[0].getDispatch().getAddress() == getBrowserDispatchAddress();
    }

    private void fireBrowserEvent(int explorerTypeId) {
        // The BrowserEventType is looked up from the control's event id, so it reflects which of
        // the three events fired.
        BrowserEvent browserEvent = new BrowserEvent(this, BrowserEventType.getTypeFromExplorerTypeId(explorerTypeId));

        for (Iterator iter = new ArrayList(m_browserListeners).iterator(); iter.hasNext();) {
            ((BrowserListener) iter.next()).browserEventOccurred(browserEvent);
        }
    }

    /**
     * The listener receives every event of ExplorerConstants.getAllEventTypes().
     */
    public void addBrowserEventListener(OleListener listener) {
        // These listeners go straight to the control site, bypassing the Java lists, and removal
        // must pass the same instance.
        int[] eventTypes = ExplorerConstants.getAllEventTypes();
        for (int i = 0; i < eventTypes.length; i++) {
            m_site.addEventListener(eventTypes[i], listener);
        }
    }

    public void removeBrowserEventListener(OleListener listener) {
        int[] eventTypes = ExplorerConstants.getAllEventTypes();
        for (int i = 0; i < eventTypes.length; i++) {
            m_site.removeEventListener(eventTypes[i], listener);
        }
    }

    /**
     * The listener receives the DocumentComplete, DownloadComplete and NavigateComplete2 events.
     */
    public void addBrowserListener(BrowserListener listener) {
        // The listener hears events for frames as well as for the top-level document.
        m_browserListeners.add(listener);
    }

    public void removeBrowserListener(BrowserListener listener) {
        m_browserListeners.remove(listener);
    }

    public void addLocationListener(LocationListener listener) {
        m_locationListeners.add(listener);
    }

    public void removeLocationListener(LocationListener listener) {
        m_locationListeners.remove(listener);
    }

    public void addProgressListener(ProgressListener listener) {
        m_progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener) {
        m_progressListeners.remove(listener);
    }

    public void addOpenWindowListener(OpenWindowListener listener) {
        m_openWindowListeners.add(listener);
    }

    public void removeOpenWindowListener(OpenWindowListener listener) {
        m_openWindowListeners.remove(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // A property's list is made on its first listener and stays in the map after its listeners
        // are removed.
        List listeners = (List) m_propertyChangeListeners.get(propertyName);
        if (listeners == null) {
            listeners = new ArrayList();
            m_propertyChangeListeners.put(propertyName, listeners);
        }
        listeners.add(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        List listeners = (List) m_propertyChangeListeners.get(propertyName);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    //
    // Control
    //

    /**
     * @return the address of the control's IDispatch, which the events name as pDisp
     */
    public int getBrowserDispatchAddress() {
        // A new Variant is made from the automation on each call; isTopLevel compares event pDisp
        // addresses with this result.
        return new Variant(m_automation).getDispatch().getAddress();
    }

    public boolean setSiteProperty(int dispId, Variant value) {
        return m_site.setSiteProperty(dispId, value);
    }

    public int getReadyState() {
        // 0 when the control gives no ReadyState value.
        return OleAutomationUtils.getPropertyInt(m_automation, "ReadyState");
    }

    public String getUrl() {
        return OleAutomationUtils.getPropertyString(m_automation, "LocationURL");
    }

    /**
     * @return the document, which the caller disposes; null when there is none
     */
    public OleAutomation getIHtmlDocument2() {
        return OleAutomationUtils.getPropertyOleAutomation(m_automation, "Document");
    }

    /**
     * Returns null when there is no document; the document is disposed whatever happens.
     */
    private String getDocumentPropertyString(String property) {
        OleAutomation document = getIHtmlDocument2();
        try {
            return OleAutomationUtils.getPropertyString(document, property);
        } finally {
            OleAutomationUtils.dispose(document);
        }
    }

    public String getCharset() {
        return getDocumentPropertyString("charset");
    }

    public String getMimeType() {
        return getDocumentPropertyString("mimeType");
    }

    public String getDocumentContent() {
        OleAutomation document = getIHtmlDocument2();
        // With no document, documentElement is also null, so the method returns null and both
        // dispose calls do nothing.
        OleAutomation documentElement = OleAutomationUtils.getPropertyOleAutomation(document, "documentElement");
        try {
            return OleAutomationUtils.getPropertyString(documentElement, "outerHTML");
        } finally {
            OleAutomationUtils.dispose(documentElement);
            OleAutomationUtils.dispose(document);
        }
    }

    private boolean invoke(OleAutomation automation, String method, Variant[] args) {
        // True only when the call produced a result variant; a null automation or an unknown
        // method name gives false.
        return OleAutomationUtils.invoke(automation, new String[] { method }, args) != null;
    }

    //
    // Navigation
    //

    /**
     * @param postData sent as the body of a POST when not null
     * @param headerString extra request headers, each ended by "\r\n"; can be null
     * @param noReadFromCache when true, the request asks that no cached copy is used
     * @return true when the navigation was started
     */
    public boolean navigate(String url, String postData, String headerString, boolean noReadFromCache) {
        // The method name comes first, then one name for each of the five args, so args[i] pairs
        // with methodAndArgNames[i + 1].
        String[] methodAndArgNames = { "Navigate", "URL", "Flags", "TargetFrameName", "PostData", "Headers" };
        // TargetFrameName is an empty Variant, and a null postData or headerString becomes an
        // empty Variant too.
        Variant[] args = {
                new Variant(url),
                new Variant(noReadFromCache ? NAV_NO_READ_FROM_CACHE : 0),
                new Variant(),
                postData == null ? new Variant() : SafeArrayUtils.writeSafeArray(postData),
                headerString == null ? new Variant() : new Variant(headerString)
        };
        return OleAutomationUtils.invoke(m_automation, methodAndArgNames, args) != null;
    }

    /**
     * Shows the HTML: navigates to about:blank and writes it there when that document completes,
     * before progress listeners are told.
     */
    public boolean setText(String html) {
        // The HTML is kept until about:blank completes; a second call before then replaces it, so
        // only the last HTML is written.
        m_pendingText = html;
        return navigate("about:blank", null, null, false);
    }

    private void writeDocument(String html) {
        OleAutomation document = getIHtmlDocument2();
        try {
            // open, write and close are called in this order on the current document, which
            // writeDocument disposes afterwards.
            invoke(document, "open", new Variant[0]);
            invoke(document, "write", new Variant[] { new Variant(html) });
            invoke(document, "close", new Variant[0]);
        } finally {
            OleAutomationUtils.dispose(document);
        }
    }

    public boolean back() {
        // False when the call gives no result, as the invoke helper returns.
        return invoke(m_automation, "GoBack", new Variant[0]);
    }

    public boolean forward() {
        return invoke(m_automation, "GoForward", new Variant[0]);
    }

    public void stop() {
        invoke(m_automation, "Stop", new Variant[0]);
    }

    public void print() {
        // The command id and option come from the constants above; the result is not checked.
        invoke(m_automation, "ExecWB", new Variant[] { new Variant(OLECMDID_PRINT), new Variant(OLECMDEXECOPT_DONTPROMPTUSER) });
    }

    //
    // Elements
    //

    private boolean matches(OleAutomation element, ElementIdentifier identifier) {
        // The first subtype that fits decides which Matcher test runs; any other identifier gets
        // the general elementMatches test.
        if (identifier instanceof AnchorIdentifier) {
            return m_matcher.anchorMatches(element, (AnchorIdentifier) identifier);
        } else if (identifier instanceof FormIdentifier) {
            return m_matcher.formMatches(element, (FormIdentifier) identifier);
        } else if (identifier instanceof InputIdentifier) {
            return m_matcher.inputMatches(element, (InputIdentifier) identifier);
        }
        return m_matcher.elementMatches(element, identifier);
    }

    /**
     * @param property the collection of the parent to walk ("all" of the document, "elements" of a form)
     * @return the first element of the collection that matches, which the caller disposes; or null
     */
    private OleAutomation findElement(OleAutomation parent, String property, ElementIdentifier identifier) {
        // The match is returned undisposed for the caller to dispose; a null parent or collection
        // gives a length of 0 and a null result.
        OleAutomation result = null;
        OleAutomation collection = OleAutomationUtils.getPropertyOleAutomation(parent, property);

        try {
            int length = OleAutomationUtils.getPropertyInt(collection, "length");
            // The loop stops at the first match: with length 3 and a match at item 1, item 0 is
            // disposed, item 1 is returned and item 2 is never fetched.
            for (int i = 0; i < length && result == null; i++) {
                OleAutomation element = OleAutomationUtils.invokeReturnOleAutomation(collection, ITEM, new Variant[] { new Variant(i) });
                if (element != null && matches(element, identifier)) {
                    result = element;
                } else {
                    // Items that are null or do not match are disposed here, since nothing else
                    // holds them.
                    OleAutomationUtils.dispose(element);
                }
            }
        } finally {
            OleAutomationUtils.dispose(collection);
        }

        return result;
    }

    private OleAutomation findDocumentElement(ElementIdentifier identifier) {
        OleAutomation document = getIHtmlDocument2();
        try {
            // The element found keeps working after the document is disposed, because it is its
            // own automation.
            return findElement(document, "all", identifier);
        } finally {
            OleAutomationUtils.dispose(document);
        }
    }

    private boolean clickDocumentElement(ElementIdentifier identifier) {
        OleAutomation element = findDocumentElement(identifier);
        try {
            // False when nothing matches or click gives no result; dispose ignores a null element.
            return element != null && invoke(element, "click", new Variant[0]);
        } finally {
            OleAutomationUtils.dispose(element);
        }
    }

    public boolean navigateByClickingAnchor(AnchorIdentifier anchorIdentifier) {
        return clickDocumentElement(anchorIdentifier);
    }

    public boolean navigateByClickingElement(ElementIdentifier elementIdentifier) {
        return clickDocumentElement(elementIdentifier);
    }

    /**
     * Clicks the submit button of the form that matches it; without one the form's submit is called.
     */
    public boolean navigateBySubmittingForm(FormIdentifier formIdentifier, InputIdentifier submitButtonIdentifier) {
        // Returns false when no form matches; if the button identifier is null or matches nothing
        // in the form's elements, submit is called on the form.
        OleAutomation form = findDocumentElement(formIdentifier);
        OleAutomation submitButton = null;
        try {
            if (form == null) {
                return false;
            }
            if (submitButtonIdentifier != null) {
                submitButton = findElement(form, "elements", submitButtonIdentifier);
            }
            return submitButton != null ? invoke(submitButton, "click", new Variant[0]) : invoke(form, "submit", new Variant[0]);
        } finally {
            OleAutomationUtils.dispose(submitButton);
            OleAutomationUtils.dispose(form);
        }
    }

    /**
     * @param inputMap input name to value, for the inputs of the form that matches formIdentifier
     */
    public void setFormInputValues(FormIdentifier formIdentifier, Map inputMap) {
        OleAutomation form = findDocumentElement(formIdentifier);
        // With no matching form, elements is null and its length reads as 0, so no input is set.
        OleAutomation elements = OleAutomationUtils.getPropertyOleAutomation(form, "elements");
        try {
            int length = OleAutomationUtils.getPropertyInt(elements, "length");
            for (int i = 0; i < length; i++) {
                OleAutomation input = OleAutomationUtils.invokeReturnOleAutomation(elements, ITEM, new Variant[] { new Variant(i) });
                try {
                    String name = OleAutomationUtils.getPropertyString(input, "name");
                    // Values are set with String.valueOf, so a null map value becomes the text
                    // "null"; inputs whose names are not keys are left as they are.
                    if (inputMap.containsKey(name)) {
                        OleAutomationUtils.setProperty(input, "value", new Variant(String.valueOf(inputMap.get(name))));
                    }
                } finally {
                    OleAutomationUtils.dispose(input);
                }
            }
        } finally {
            OleAutomationUtils.dispose(elements);
            OleAutomationUtils.dispose(form);
        }
    }
}
