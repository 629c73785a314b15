package com.eldatra.webbrowser.browser;

import com.eldatra.common.gui.mvc.ExceptionHandler;
import com.eldatra.other.swt.ole.OleAutomationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Helper utility class for {@link AnyThreadWebBrowser},
 * 
 */
public class AnyThreadWebBrowserDomUtils {

    // -------------------------------------------------------------------------
    // * Consts

    public static final int NO_SOURCE_ID = -1;

    // -------------------------------------------------------------------------
    // * Variables

    public static Logger s_logger;

    // -------------------------------------------------------------------------
    // * Static

    static {
        // One shared logger for this helper class.
        s_logger = Logger.getLogger(AnyThreadWebBrowserDomUtils.class);
    }

    // -------------------------------------------------------------------------
    // * Constructor - Creator

    private AnyThreadWebBrowserDomUtils() {
        // Only static helpers; no instances are made.
        super();
    }

    // -------------------------------------------------------------------------
    // * Methods - Exceptions

    public static void handleException(Throwable t) {
        // A null second argument is passed with every exception given here.
        ExceptionHandler.handle(t, null);
    }

    // -------------------------------------------------------------------------
    // * Methods - Disposing

    /**
     * Disposes the given oleAutomation.
     * 
     * @param browser
     * @param oleAutomation
     */
    private static void dispose(final AnyThreadWebBrowser browser,
            final OleAutomation oleAutomation) {
        // Null is accepted so finally blocks can dispose references that were never assigned.
        if (oleAutomation == null) {
            return;
        }

        // COM objects must be touched on the browser display thread; from any other thread the
        // work is handed over with syncExec, which blocks until done.
        if (browser.isBrowserControlDisplayThread()) {
            dispose_SwtThread(browser, oleAutomation);
        }
        else {
            Runnable runnable = new Runnable() {
                public void run() {
                    dispose_SwtThread(browser, oleAutomation);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
        }
    }

    /**
     * Disposes the given oleAutomation. Run on temporary web browser display
     * thread.
     * 
     * @param browser
     * @param oleAutomation
     */
    private static void dispose_SwtThread(final AnyThreadWebBrowser browser,
            final OleAutomation oleAutomation) {
        OleAutomationUtils.dispose(oleAutomation);
    }

    /**
     * Disposes the given oleAutomations collection.
     * 
     * @param browser
     * @param oleAutomationCollection
     */
    private static void dispose(final AnyThreadWebBrowser browser,
            final Collection oleAutomationCollection) {
        // An empty collection returns before any thread switch, saving a blocking syncExec; a null
        // collection is not accepted here.
        if (oleAutomationCollection.isEmpty()) {
            return;
        }

        if (browser.isBrowserControlDisplayThread()) {
            dispose_SwtThread(browser, oleAutomationCollection);
        }
        else {
            Runnable runnable = new Runnable() {
                public void run() {
                    dispose_SwtThread(browser, oleAutomationCollection);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
        }
    }

    /**
     * Disposes the given oleAutomatiosn collection. Run on temporary web
     * browser display thread.
     * 
     * @param browser
     * @param oleAutomationCollection
     */
    private static void dispose_SwtThread(final AnyThreadWebBrowser browser,
            final Collection oleAutomationCollection) {
        OleAutomationUtils.dispose(oleAutomationCollection);
    }

    // -------------------------------------------------------------------------
    // * Methods - Get Document OleAutomation

    /**
     * Gets OleAutomation for document.Calls back on swt thread code which
     * involves COM. Occurs now because thread running this code owns display of
     * browser.
     * 
     * @param browser
     *            the browser.
     * @return the IHTMLDocument2 for the document.
     */
    private static OleAutomation getDocument(final AnyThreadWebBrowser browser) {
        OleAutomation result = null;

        if (browser.isBrowserControlDisplayThread()) {
            result = getDocument_SwtThread(browser);
        }
        else {
            // A one-slot array carries the result out of the Runnable, since an anonymous class
            // can only capture final locals; syncExec blocks until it has run, so the slot is
            // filled before it is read.
            final Object[] objects = new Object[1];

            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getDocument_SwtThread(browser);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
            result = (OleAutomation) objects[0];
        }

        return result;
    }

    /**
     * Gets OleAutomation for document. Call on swt thread which owns browser.
     * 
     * @param browser
     * @return the OleAutomation for the document or null if not there.
     */
    private static OleAutomation getDocument_SwtThread(
            final AnyThreadWebBrowser browser) {
        return browser.getBrowserControl().getIHtmlDocument2();
    }

    // -------------------------------------------------------------------------
    // * Methods - Get Element OleAutomation

    /**
     * Get the OleAutomation for the Dom element referenced by elementId. is
     * sync called and so must be disposed(caller responsibility).
     * 
     * @param browser
     * @param elementId
     * @return the Dom element referenced by elementId or null if not there.
     */
    private static OleAutomation getElement(final AnyThreadWebBrowser browser,
            final String elementId) {
        OleAutomation result = null;

        if (browser.isBrowserControlDisplayThread()) {
            result = getElement_SwtThread(browser, elementId);
        }
        else {
            final Object[] objects = new Object[1];
            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getElement_SwtThread(browser, elementId);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
            result = (OleAutomation) objects[0];
        }

        return result;
    }

    /**
     * Get the OleAutomation for the Dom element referenced by elementId. Calls
     * back on correct thread for COM.
     * 
     * @param browser
     * @param elementId
     * @return the Dom element referenced by elementId or null if not there.
     */
    private static OleAutomation getElement_SwtThread(
            final AnyThreadWebBrowser browser, final String elementId) {
        OleAutomation result = null;

        if (elementId != null) {
            int sourceIndex;
            OleAutomation document = null;
            OleAutomation elementDomCollection = null;
            try {
                // The element id is the decimal string of the element's sourceIndex, so a
                // non-numeric id yields null instead of an exception.
                sourceIndex = Integer.parseInt(elementId);
                // Already on the display thread here, so getDocument and getPropertyOleAutomation
                // run directly without another syncExec.
                document = getDocument(browser);
                elementDomCollection = getPropertyOleAutomation(browser,
                        document, "all");
                if (elementDomCollection != null) {
                    // call item(index) on the document's element collection
                    String[] methodAndArgNames = { "item", "index" };
                    Variant[] argValues = new Variant[1];
                    argValues[0] = new Variant(sourceIndex);
                    // item(index) on the "all" collection works because sourceIndex is the
                    // element's position in that collection, e.g. id "12" finds the thirteenth
                    // element.
                    result = OleAutomationUtils.invokeReturnOleAutomation(
                            elementDomCollection, methodAndArgNames, argValues);
                }
            }
            catch (NumberFormatException nfe) {
                result = null;
            }
            finally {
                // Both intermediate automations are disposed even on failure; only the returned
                // element outlives this method and the caller must dispose it.
                dispose(browser, document);
                dispose(browser, elementDomCollection);
            }
        }

        return result;
    }

    // -------------------------------------------------------------------------
    // * Methods - Get elementId for elementOleAutomation

    /**
     * Get the elementId for the given elementOleAutomation.
     * 
     * @param browser
     * @param element
     * @return the elementId for the given elementOleAutomation or null if
     *         element is null.
     */
    private static String getElementId(final AnyThreadWebBrowser browser,
            final OleAutomation element) {
        String result = null;

        if (browser.isBrowserControlDisplayThread()) {
            result = getElementId_SwtThread(browser, element);
        }
        else {
            final Object[] objects = new Object[1];
            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getElementId_SwtThread(browser, element);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
            result = (String) objects[0];
        }

        return result;
    }

    /**
     * Get the elementId for the given element. Calls back on correct thread for
     * COM.
     * 
     * @param browser
     * @param element
     * @return the elementId for the element or null if element is null.
     */
    private static String getElementId_SwtThread(
            final AnyThreadWebBrowser browser, final OleAutomation element) {
        String id = null;

        // A null element gives a null id; otherwise the id is the element's sourceIndex as text,
        // the form getElement parses back.
        if (element != null) {
            int sourceIndex = getPropertyInt(browser, element, "sourceIndex");
            id = String.valueOf(sourceIndex);
        }

        return id;
    }

    // -------------------------------------------------------------------------
    // * Methods - Getting collection items

    /**
     * Calls item(index) on the collection, on the browser display thread as every COM call.
     * The caller is responsible for disposing the result.
     */
    private static OleAutomation getItem(final AnyThreadWebBrowser browser,
            final OleAutomation collection, final String[] methodAndArgNames,
            final Variant[] argValues) {
        final Object[] objects = new Object[1];
        Runnable runnable = new Runnable() {
            public void run() {
                objects[0] = OleAutomationUtils.invokeReturnOleAutomation(
                        collection, methodAndArgNames, argValues);
            }
        };

        if (browser.isBrowserControlDisplayThread()) {
            runnable.run();
        }
        else {
            browser.getBrowserControlDisplay().syncExec(runnable);
        }

        return (OleAutomation) objects[0];
    }

    // -------------------------------------------------------------------------
    // * Methods - Getting OleAutomation Properties

    /**
     * Get the OleAutomation for the given property on the Dom element
     * referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @param property
     * @return
     */
    private static OleAutomation getPropertyOleAutomation(
            final AnyThreadWebBrowser browser, final String elementId,
            final String property) {
        OleAutomation result = null;

        // The element fetched for the lookup is always disposed; the returned property automation
        // belongs to the caller.
        OleAutomation element = null;
        try {
            element = getElement(browser, elementId);
            result = getPropertyOleAutomation(browser, element, property);
        }
        finally {
            dispose(browser, element);
        }

        return result;
    }

    /**
     * Get the OleAutomation for the given property on the Dom element
     * referenced by elementId. Called back on correct thread for COM.
     * 
     * @param browser
     * @param elementOleAutomation
     * @param property
     * @return
     */
    private static OleAutomation getPropertyOleAutomation(
            final AnyThreadWebBrowser browser,
            final OleAutomation oleAutomation, final String property) {
        OleAutomation result = null;

        if (browser.isBrowserControlDisplayThread()) {
            result = getPropertyOleAutomation_SwtThread(browser, oleAutomation,
                    property);
        }
        else {
            final Object[] objects = new Object[1];
            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getPropertyOleAutomation_SwtThread(browser,
                            oleAutomation, property);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
            result = (OleAutomation) objects[0];
        }

        return result;
    }

    /**
     * Get the OleAutomation for the given property on the Dom element
     * referenced by elementOleAutomation. Called back on correct thread for
     * COM.
     * 
     * The caller is responsible for disposing the result.
     * 
     * @param browser
     * @param elementOleAutomation
     * @param property
     * @return
     */
    private static OleAutomation getPropertyOleAutomation_SwtThread(
            final AnyThreadWebBrowser browser,
            final OleAutomation oleAutomation, final String property) {
        return OleAutomationUtils.getPropertyOleAutomation(oleAutomation,
                property);
    }

    /**
     * Gets the string value for the given property on the Dom element
     * referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @param property
     * @return the string value for the property on the Dom element referenced
     *         by elementId.
     */
    private static String getPropertyString(final AnyThreadWebBrowser browser,
            final String elementId, final String property) {
        String result = null;

        OleAutomation element = null;
        try {
            element = getElement(browser, elementId);
            result = getPropertyString(browser, element, property);
        }
        finally {
            dispose(browser, element);
        }

        return result;
    }

    /**
     * Gets the string value for the given property on the Dom element
     * referenced by elementOleAutomation. Called back on correcet thread for COM.
     * 
     * @param browser
     * @param elementOleAutomation
     * @param property
     * @return the string value for the property on the Dom element referenced
     *         by elementOleAutomation.
     */
    private static String getPropertyString(final AnyThreadWebBrowser browser,
            final OleAutomation oleAutomation, final String property) {
        String result;

        // Unlike the int variant, a null automation is passed on unchanged to OleAutomationUtils,
        // which decides the result.
        if (browser.isBrowserControlDisplayThread()) {
            result = getPropertyString_SwtThread(browser, oleAutomation,
                    property);
        }
        else {
            final Object[] objects = new Object[1];
            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getPropertyString_SwtThread(browser,
                            oleAutomation, property);
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
            result = (String) objects[0];
        }

        return result;
    }

    /**
     * Gets the string value for the given property on the Dom element
     * referenced by element.
     * 
     * @param browser
     * @param element
     * @param property
     * @return the string value for the property on the Dom element referenced
     *         by element.
     */
    private static String getPropertyString_SwtThread(
            final AnyThreadWebBrowser browser, final OleAutomation element,
            final String property) {
        return OleAutomationUtils.getPropertyString(element, property);
    }

    /**
     * Gets the int value for the given property on the Dom element referenced
     * by elementId.
     * 
     * @param browser
     * @param elementId
     * @param property
     * @return the int value for the given property on the Dom element
     *         referenced by elementId.
     */
    private static int getPropertyInt(final AnyThreadWebBrowser browser,
            final String elementId, final String property) {
        int result = 0;

        OleAutomation element = null;
        try {
            element = getElement(browser, elementId);
            result = getPropertyInt(browser, element, property);
        }
        finally {
            dispose(browser, element);
        }

        return result;
    }

    /**
     * Gets the int value for the given property on the Dom element referenced
     * by element. Called back on correct thread for COM.
     * 
     * @param browser
     * @param element
     * @param property
     * @return the int value for the given property on the Dom element
     *         referenced by element.
     */
    private static int getPropertyInt(final AnyThreadWebBrowser browser,
            final OleAutomation element, final String property) {
        int result;

        if (browser.isBrowserControlDisplayThread()) {
            result = getPropertyInt_SwtThread(browser, element, property);
        }
        else {
            final Object[] objects = new Object[1];
            Runnable runnable = new Runnable() {
                public void run() {
                    // The int is boxed so it can pass through the Object slot and be unboxed after
                    // syncExec returns.
                    objects[0] = new Integer(getPropertyInt_SwtThread(browser,
                            element, property));
                }
            };
            browser.getBrowserControlDisplay().syncExec(runnable);
            result = ((Integer) objects[0]).intValue();
        }

        return result;
    }

    /**
     * Gets the int value for the given property on the Dom element referenced
     * by element.
     * 
     * @param browser
     * @param element
     * @param property
     * @return the int value for the given property on the Dom element
     *         referenced by element.
     */
    private static int getPropertyInt_SwtThread(
            final AnyThreadWebBrowser browser, final OleAutomation element,
            final String property) {
        return OleAutomationUtils.getPropertyInt(element, property);
    }

    // -------------------------------------------------------------------------
    // * Methods

    /**
     * Gets the tag name of the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the tag name of the Dom element referenced by elementId.
     */
    public static String getTagName(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyString(browser, elementId, "tagName");
    }

    /**
     * Gets the node name of the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the node name of the Dom element referenced by elementId.
     */
    public static String getNodeName(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyString(browser, elementId, "nodeName");
    }

    /**
     * Gets the sourceId for the parent of the Dom element referenced by
     * elementId.
     * 
     * @param browser
     * @param elementId
     * @return the sourceId for the parent of the Dom element referenced by
     *         elementId or null.
     */
    public static String getParentNodeId(AnyThreadWebBrowser browser,
            String elementId) {
        String id = null;

        OleAutomation parent = null;
        try {
            // The parent automation is only used to read its sourceIndex, then disposed; only the
            // id string leaves this method.
            parent = getPropertyOleAutomation(browser, elementId, "parentNode");
            id = getElementId(browser, parent);
        }
        finally {
            dispose(browser, parent);
        }

        return id;
    }

    /**
     * Gets the sourceId for the parent of the Dom element referenced by
     * elementId.
     * 
     * @param browser
     * @param elementId
     * @return the sourceId for the parent element of the Dom element referenced
     *         by elementId or null.
     */
    public static String getParentElementId(AnyThreadWebBrowser browser,
            String elementId) {
        String id = null;

        OleAutomation parent = null;
        try {
            parent = getPropertyOleAutomation(browser, elementId,
                    "parentElement");
            id = getElementId(browser, parent);
        }
        finally {
            dispose(browser, parent);
        }

        return id;
    }

    /**
     * Gets the sourceId of the next sibling of the Dom element referenced by
     * elementId.
     * 
     * @param browser
     * @param elementId
     * @return the sourceId of the next sibling of the Dom element referenced by
     *         elementId or null.
     */
    public static String getNextSiblingId(AnyThreadWebBrowser browser,
            String elementId) {
        String id = null;

        OleAutomation sibling = null;
        try {
            sibling = getPropertyOleAutomation(browser, elementId,
                    "nextSibling");
            id = getElementId(browser, sibling);
        }
        finally {
            dispose(browser, sibling);
        }

        return id;
    }

    /**
     * Gets the inner text for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the inner text for the Dom element referenced by elementId.
     */
    public static String getInnerText(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyString(browser, elementId, "innerText");
    }

    /**
     * Gets the inner html for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the inner html for the Dom element referenced by elementId.
     */
    public static String getInnerHtml(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyString(browser, elementId, "innerHTML");
    }

    /**
     * Gets the outer html for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the outer html for the Dom element referenced by elementId.
     */
    public static String getOuterHtml(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyString(browser, elementId, "outerHTML");
    }

    /**
     * Gets sourceIndex for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the sourceIndex of the Dom element referenced by elementId.
     */
    public static int getSourceIndex(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyInt(browser, elementId, "sourceIndex");
    }

    /**
     * Gets offset left for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the offset left for the Dom element referenced by elementId.
     */
    public static int getOffsetLeft(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyInt(browser, elementId, "offsetLeft");
    }

    /**
     * Gets offset width for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the offset width for the Dom element referenced by elementId.
     */
    public static int getOffsetWidth(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyInt(browser, elementId, "offsetWidth");
    }

    /**
     * Gets offset height for the Dom element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return the offset height for the Dom element referenced by elementId.
     */
    public static int getOffsetHeight(AnyThreadWebBrowser browser,
            String elementId) {
        return getPropertyInt(browser, elementId, "offsetHeight");
    }

    /**
     * Gets the elementId for the offset parent of the Dom element referenced by
     * elementId. Can be null and is also not the same as the parent node.
     * 
     * @param browser
     * @param elementId
     * @return the elementId for the offset parent of the Dom element referenced
     *         by elementId.
     */
    public static String getOffsetParentId(AnyThreadWebBrowser browser,
            String elementId) {
        String id = null;

        OleAutomation parent = null;
        try {
            parent = getPropertyOleAutomation(browser, elementId,
                    "offsetParent");
            id = getElementId(browser, parent);
        }
        finally {
            dispose(browser, parent);
        }

        return id;
    }

    /**
     * Gets the elementId for the body Dom element.
     * 
     * @param browser
     * @return the elemntId for the body Dom element.
     */
    public static String getDocumentBodyId(AnyThreadWebBrowser browser) {
        String id = null;

        // body may not be there yet
        OleAutomation document = null;
        OleAutomation body = null;
        try {
            document = getDocument(browser);
            body = getPropertyOleAutomation(browser, document, "body");
            // The body may not exist yet while the page loads; in that case the id stays null.
            if (body != null) {
                id = getElementId(browser, body);
            }
        }
        finally {
            dispose(browser, document);
            dispose(browser, body);
        }

        return id;
    }

    /**
     * Gets the title of the document.
     * 
     * @param browser
     * @return the title of the document.
     */
    public static String getDocumentTitle(AnyThreadWebBrowser browser) {
        String titleContent = null;

        OleAutomation document = null;
        try {
            document = getDocument(browser);
            titleContent = getPropertyString(browser, document, "title");
        }
        finally {
            dispose(browser, document);
        }

        return titleContent;
    }

    /**
     * Gets number of elment ids available.
     * 
     * @param browser
     * @return the number of element ids available.
     */
    public static int getAllElementIdsLength(AnyThreadWebBrowser browser) {
        // Returns 0 when the document or its "all" collection is not available.
        int length = 0;

        OleAutomation document = null;
        OleAutomation elementCollection = null;
        try {
            document = getDocument(browser);
            elementCollection = getPropertyOleAutomation(browser, document,
                    "all");
            if (elementCollection != null) {
                length = getPropertyInt(browser, elementCollection, "length");
            }
        }
        finally {
            dispose(browser, document);
            dispose(browser, elementCollection);
        }

        return length;
    }

    /**
     * Gets all element ids.
     * 
     * @param browser
     * @return a List of the element ids of all elements in the document.
     */
    public static List getAllElementIds(AnyThreadWebBrowser browser) {
        // Each item automation is kept in elementList so all of them can be disposed together in
        // finally, even if the loop stops part way.
        List elementIdsList = new ArrayList();
        List elementList = new ArrayList();

        OleAutomation document = null;
        OleAutomation elementDomCollection = null;
        try {
            document = getDocument(browser);
            elementDomCollection = getPropertyOleAutomation(browser, document,
                    "all");
            if (elementDomCollection != null) {
                int length = getPropertyInt(browser, elementDomCollection,
                        "length");

                String[] methodAndArgNames = { "item", "index" };
                Variant[] argValues = new Variant[1];

                // Indexes run 0 to length-1 of the "all" collection; if the document changes
                // during the loop an item may come back null and its id is then null.
                for (int i = 0; i < length; i++) {
                    argValues[0] = new Variant(i);
                    OleAutomation element = getItem(browser, elementDomCollection,
                                    methodAndArgNames, argValues);
                    elementList.add(element);
                    String elementId = getElementId(browser, element);
                    elementIdsList.add(elementId);
                }
            }
        }
        finally {
            dispose(browser, document);
            dispose(browser, elementDomCollection);
            dispose(browser, elementList);
        }

        return elementIdsList;
    }

    /**
     * Gets a List of {@link String} elementIds for the children of the Dom
     * element referenced by elementId.
     * 
     * @param browser
     * @param elementId
     * @return a List of {@link String} elementIds for the children of the Dom
     *         element referenced by elementId. Can be empty.
     */
    public static List getChildrenElementIds(AnyThreadWebBrowser browser,
            String elementId) {
        // Returns ids of element children only; text and comment nodes are not in the "children"
        // collection.
        List childElementIdsList = new ArrayList();
        List childElementList = new ArrayList();

        OleAutomation elementDomCollection = null;
        try {
            elementDomCollection = getPropertyOleAutomation(browser, elementId,
                    "children");
            if (elementDomCollection != null) {
                int length = getPropertyInt(browser, elementDomCollection,
                        "length");
                String[] methodAndArgNames = { "item", "index" };
                Variant[] argValues = new Variant[1];
                for (int i = 0; i < length; i++) {
                    argValues[0] = new Variant(i);
                    OleAutomation childElement = getItem(browser, elementDomCollection,
                                    methodAndArgNames, argValues);
                    childElementList.add(childElement);
                    String childElementId = getElementId(browser, childElement);
                    childElementIdsList.add(childElementId);
                }
            }
        }
        finally {
            dispose(browser, elementDomCollection);
            dispose(browser, childElementList);
        }

        return childElementIdsList;
    }

    /**
     * Returns true if the element has a text child node.
     * 
     * @param browser
     * @param elementId
     * @return true if the element has a text child node.
     */
    public static boolean elementContainsText(AnyThreadWebBrowser browser,
            String elementId) {
        boolean hasText = false;

        List childElementList = new ArrayList();

        OleAutomation elementDomCollection = null;
        try {
            // childNodes is used instead of children because text nodes appear only in childNodes.
            elementDomCollection = getPropertyOleAutomation(browser, elementId,
                    "childNodes");
            if (elementDomCollection != null) {
                int length = getPropertyInt(browser, elementDomCollection,
                        "length");
                String[] methodAndArgNames = { "item", "index" };
                Variant[] argValues = new Variant[1];
                // The loop stops at the first text node, so later child nodes are never fetched.
                for (int index = 0; index < length && !hasText; index++) {
                    argValues[0] = new Variant(index);
                    OleAutomation childElement = getItem(browser, elementDomCollection,
                                    methodAndArgNames, argValues);
                    childElementList.add(childElement);
                    String nodeName = getPropertyString(browser, childElement,
                            "nodeName");
                    // Text nodes have the node name "#text"; compared without case.
                    if (nodeName.equalsIgnoreCase("#text")) {
                        hasText = true;
                    }
                }
            }
        }
        finally {
            dispose(browser, elementDomCollection);
            dispose(browser, childElementList);
        }

        return hasText;
    }

}
