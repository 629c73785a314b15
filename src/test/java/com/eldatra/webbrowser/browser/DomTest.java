/*
 * Drives a fresh AnyThreadWebBrowser against pages served by TestServer and checks four things:
 * the DOM readers in AnyThreadWebBrowserDomUtils, anchor and element clicks, form submission, and
 * the Matcher rules. Each test loads its page with navigate first, and every later call reads or
 * acts on what that load left in the control. Form tests read what the server received from the
 * newest entry of TestServer.s_requests. matcherRules works directly on OLE automation objects
 * inside a syncExec block on the browser's display thread.
 */
package com.eldatra.webbrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldatra.other.swt.ole.OleAutomationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DOM and form jobs, each on a page the test serves, from the test's thread.
 */
public class DomTest {
    /**
     * Created before each test and disposed after it, so no page or listener carries over between
     * tests.
     */
    private AnyThreadWebBrowser m_browser;

    @Before
    public void createBrowser() {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
    }

    @After
    public void disposeBrowser() {
        m_browser.dispose();
    }

    /**
     * The 60-second timeout ends the test if a load or event never arrives.
     */
    @Test(timeout = 60000)
    public void domUtilsAnswerForThePage() {
        // all: html 0, head 1, title 2, body 3, div 4, span 5, p 6
        m_browser.navigate(TestServer.page("/dom.html", "<html><head><title>Dom</title></head><body>"
                + "<div id=\"box\" style=\"position: absolute; left: 30px; top: 10px; width: 120px; height: 40px\">text<span id=\"inner\">in</span></div>"
                + "<p>para</p></body></html>"), null);

        // The ids these readers use are positions in the document's full element list, given as
        // strings in source order, so seven elements give "0" to "6".
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6"), AnyThreadWebBrowserDomUtils.getAllElementIds(m_browser));
        assertEquals(7, AnyThreadWebBrowserDomUtils.getAllElementIdsLength(m_browser));
        assertEquals("Dom", AnyThreadWebBrowserDomUtils.getDocumentTitle(m_browser));
        assertEquals("3", AnyThreadWebBrowserDomUtils.getDocumentBodyId(m_browser));
        assertEquals("DIV", AnyThreadWebBrowserDomUtils.getTagName(m_browser, "4"));
        assertEquals("SPAN", AnyThreadWebBrowserDomUtils.getNodeName(m_browser, "5"));
        // The span's parent node is the div at 4, and the div's parent element is body at 3.
        assertEquals("4", AnyThreadWebBrowserDomUtils.getParentNodeId(m_browser, "5"));
        assertEquals("3", AnyThreadWebBrowserDomUtils.getParentElementId(m_browser, "4"));
        assertEquals("6", AnyThreadWebBrowserDomUtils.getNextSiblingId(m_browser, "4"));
        // The p at 6 is body's last child, so it has no next sibling and the answer is null.
        assertNull(AnyThreadWebBrowserDomUtils.getNextSiblingId(m_browser, "6"));
        assertEquals(Collections.singletonList("5"), AnyThreadWebBrowserDomUtils.getChildrenElementIds(m_browser, "4"));
        // innerText joins the div's own text with its span's text, while innerHtml keeps the
        // span's markup as written in the page.
        assertEquals("textin", AnyThreadWebBrowserDomUtils.getInnerText(m_browser, "4"));
        assertEquals("text<span id=\"inner\">in</span>", AnyThreadWebBrowserDomUtils.getInnerHtml(m_browser, "4"));
        assertEquals("<span id=\"inner\">in</span>", AnyThreadWebBrowserDomUtils.getOuterHtml(m_browser, "5"));
        // The source index equals the position id, here 5 for the span.
        assertEquals(5, AnyThreadWebBrowserDomUtils.getSourceIndex(m_browser, "5"));
        // Offsets follow the div's inline style (left 30, width 120, height 40 pixels), and the
        // offset parent comes back as body's position id 3.
        assertEquals(30, AnyThreadWebBrowserDomUtils.getOffsetLeft(m_browser, "4"));
        assertEquals(120, AnyThreadWebBrowserDomUtils.getOffsetWidth(m_browser, "4"));
        assertEquals(40, AnyThreadWebBrowserDomUtils.getOffsetHeight(m_browser, "4"));
        assertEquals("3", AnyThreadWebBrowserDomUtils.getOffsetParentId(m_browser, "4"));
        // The div, which has its own text node, answers true; body, whose children are only
        // elements, answers false.
        assertTrue(AnyThreadWebBrowserDomUtils.elementContainsText(m_browser, "4"));
        assertFalse(AnyThreadWebBrowserDomUtils.elementContainsText(m_browser, "3"));
        // An HTML id attribute is not accepted in place of a position id: "box" finds no element
        // and the reader returns null.
        assertNull(AnyThreadWebBrowserDomUtils.getTagName(m_browser, "box"));
    }

    @Test(timeout = 60000)
    public void clickingAnAnchorLoadsItsPage() {
        // The second page is registered before the click so the anchor's href is served; its URL
        // is what getUrl must report afterwards.
        String second = TestServer.page("/second.html", NavigationTest.SECOND);
        m_browser.navigate(TestServer.page("/anchors.html",
                "<html><body><a href=\"/first.html\">Go first</a><a name=\"next\" href=\"/second.html\">Go second</a></body></html>"), null);
        // Both the name and the HTML fragment must fit, and only the second a has the name "next"
        // and the text "Go second".
        AnchorIdentifier anchor = new AnchorIdentifier();
        anchor.setName("next");
        anchor.setHtmlTextFragments(Collections.singletonList("Go second"));

        // With null options the call returns after the load, since the very next assertion already
        // expects the second page's URL.
        assertTrue(m_browser.navigateByClickingAnchor(anchor, null));
        assertEquals(second, m_browser.getUrl());

        // No anchor has this name, so the click never starts a navigation; the 500 ms
        // before-navigate limit bounds the wait, the call answers false and the URL is unchanged.
        NavigationOptions options = NavigationOptions.newNavigationOptions(false);
        options.webBrowserControlBeforeNavigateTimeLimit = 500;
        anchor.setName("absent");
        assertFalse(m_browser.navigateByClickingAnchor(anchor, options));
        assertEquals(second, m_browser.getUrl());
    }

    @Test(timeout = 60000)
    public void clickingAnElementRunsItsScriptAndFindsEscapedFragments() {
        m_browser.navigate(TestServer.page("/click.html", "<html><body><p id=\"result\">waiting</p>"
                + "<div id=\"target\" title=\"Tom &amp; &quot;Jerry&quot;\" onclick=\"document.getElementById('result').innerHTML = 'clicked'\">x</div>"
                + "</body></html>"), null);
        ElementIdentifier element = new ElementIdentifier();
        element.setId("target");
        // The fragment is compared with the decoded attribute: &amp; and &quot; in the markup
        // appear here as & and a plain quote.
        element.setHtmlTextFragments(Collections.singletonList("title=\"Tom & \"Jerry\"\""));
        NavigationOptions options = NavigationOptions.newNavigationOptions(false);
        // The onclick only rewrites the paragraph and loads no page, so the call must not wait for
        // a document-complete event.
        options.shouldWaitForDocumentCompleteEvent = false;

        assertTrue(m_browser.navigateByClickingElement(element, options));
        // Element 3 is the p (html 0, head 1, body 2, p 3), and its new text shows that the click
        // ran the script.
        assertEquals("clicked", AnyThreadWebBrowserDomUtils.getInnerText(m_browser, "3"));
    }

    /**
     * Two forms, so "order" must be picked by id. It posts item=tea to /echo and has two submit
     * buttons, go and later.
     */
    private static final String FORM = "<html><body><form id=\"other\" action=\"/other\"></form>"
            + "<form id=\"order\" method=\"post\" action=\"/echo\"><input name=\"item\" value=\"tea\">"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"><input type=\"submit\" name=\"later\" value=\"Wait\"></form></body></html>";

    @Test(timeout = 60000)
    public void submittingAFormClicksItsButton() {
        m_browser.navigate(TestServer.page("/form.html", FORM), null);
        FormIdentifier form = new FormIdentifier();
        form.setId("order");
        InputIdentifier button = new InputIdentifier();
        button.setName("later");

        // Submitting through "later" sends only that button's name and value with the field:
        // item=tea&later=Wait.
        assertTrue(m_browser.navigateBySubmitttingForm(form, button, null));
        assertEquals(TestServer.url("/echo"), m_browser.getUrl());
        assertTrue(lastRequest(), lastRequest().endsWith("body=item=tea&later=Wait"));

        // The page is loaded again because the first submit left the browser on /echo.
        m_browser.navigate(TestServer.page("/form.html", FORM), null);
        // Without a button, no submit name is added, so the body is item=tea alone.
        assertTrue(m_browser.navigateBySubmitttingForm(form, null));
        assertTrue(lastRequest(), lastRequest().endsWith("body=item=tea"));
    }

    @Test(timeout = 60000)
    public void formInputValuesAreSentBySubmit() {
        m_browser.navigate(TestServer.page("/form.html", FORM), null);
        FormIdentifier form = new FormIdentifier();
        form.setId("order");
        Map values = new HashMap();
        values.put("item", "coffee");

        // The value is set on the form's input named item before the submit, so the post carries
        // coffee instead of the markup's tea.
        m_browser.setFormInputValues(form, values);
        assertTrue(m_browser.navigateBySubmitttingForm(form, null));

        assertTrue(lastRequest(), lastRequest().endsWith("body=item=coffee"));
    }

    /**
     * Returns the newest request TestServer recorded. The assertions match its end, where the
     * request body follows "body=".
     */
    private static String lastRequest() {
        return TestServer.s_requests.get(TestServer.s_requests.size() - 1);
    }

    @Test(timeout = 60000)
    public void matcherRules() {
        m_browser.navigate(TestServer.page("/match.html", "<html><body><svg><a id=\"Link\" name=\"svg\"><text>x</text></a></svg>"
                + "<a id=\"plain\" name=\"n\" href=\"#\" title=\"one two\">anchor</a></body></html>"), null);
        // The checks run inside syncExec on the display thread, so their results are stored in
        // this array and asserted only after syncExec returns.
        final boolean[] results = new boolean[7];
        m_browser.getBrowserControlDisplay().syncExec(() -> {
            Matcher matcher = new Matcher();
            OleAutomation svgAnchor = element("Link");
            OleAutomation anchor = element("plain");
            AnchorIdentifier identifier = new AnchorIdentifier();
            results[0] = matcher.anchorMatches(svgAnchor, identifier); // tag "a" against "A"
            identifier.setId("link");
            results[1] = matcher.anchorMatches(svgAnchor, identifier); // id compared exactly
            identifier.setId("plain");
            identifier.setName("N");
            results[2] = matcher.anchorMatches(anchor, identifier); // name compared exactly
            identifier.setName("n");
            identifier.setHtmlTextFragments(Arrays.asList("one", "two"));
            // Both fragments occur in the anchor's HTML (its title is "one two"), so it matches.
            results[3] = matcher.anchorMatches(anchor, identifier);
            identifier.setHtmlTextFragments(Arrays.asList("one", "three"));
            results[4] = matcher.anchorMatches(anchor, identifier); // every fragment must appear
            results[5] = matcher.elementMatches(svgAnchor, new ElementIdentifier()); // nothing set: anything
            // An empty FormIdentifier still fails on an anchor element, unlike the empty
            // ElementIdentifier just above.
            results[6] = matcher.formMatches(anchor, new FormIdentifier());
            OleAutomationUtils.dispose(Arrays.asList(svgAnchor, anchor));
        });
        // The expected array lines up with results[0] to results[6] in the order they were filled.
        assertTrue(Arrays.toString(results), Arrays.equals(new boolean[] { true, false, false, true, false, true, false }, results));
    }

    /**
     * Looks up an element by its HTML id through the document's getElementById. The caller owns
     * the returned automation and must dispose it, while the document automation is released here.
     */
    private OleAutomation element(String id) {
        OleAutomation document = m_browser.getBrowserControl().getIHtmlDocument2();
        try {
            return OleAutomationUtils.invokeReturnOleAutomation(document, new String[] { "getElementById", "elementId" },
                    new Variant[] { new Variant(id) });
        } finally {
            // Released in finally, so the document reference is freed even if the lookup throws.
            OleAutomationUtils.dispose(document);
        }
    }
}
