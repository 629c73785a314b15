/*
 * Calls every navigation job of AnyThreadWebBrowser from the test thread: plain and POST loads,
 * written HTML, history, stop and time limits, the prevent-navigation flag and its waits,
 * navigation carried out in another browser, pages that navigate by themselves, refused calls, an
 * embedded browser and dispose. TestServer.page registers HTML at a path and returns its URL,
 * which navigate then loads. Several tests load a page after a failed or refused call to show that
 * the browser still works. The FIRST and SECOND pages and sleep are also used by the other test
 * classes.
 */
package com.eldatra.webbrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.junit.After;
import org.junit.Test;

/**
 * Navigation jobs of AnyThreadWebBrowser, each called from the test's thread, not SWT's.
 */
public class NavigationTest {
    /**
     * FIRST has a title so that title readers have something to return.
     */
    static final String FIRST = "<html><head><title>First</title></head><body>one</body></html>";
    static final String SECOND = "<html><body>two</body></html>";

    private AnyThreadWebBrowser m_browser;

    @After
    public void disposeBrowser() {
        // Tests that only use browsers they create themselves leave m_browser null.
        if (m_browser != null) {
            m_browser.dispose();
        }
    }

    @Test(timeout = 60000)
    public void navigateBlocksUntilThePageCompletedAndReadsIt() {
        String first = TestServer.page("/first.html", FIRST);
        String second = TestServer.page("/second.html", SECOND);
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();

        // navigate returns true once the page has loaded, so the reads below already see it.
        assertTrue(m_browser.navigate(first, null));
        final String[] tab = new String[1];
        final boolean[] fillsTab = new boolean[1];
        // The widgets are read on the shared display thread, and their values come back through
        // one-slot arrays.
        AnyThreadWebBrowser.getSharedDisplay().syncExec(() -> {
            TabFolder folder = AnyThreadWebBrowser.getSharedTabFolder();
            // The newest tab is the last one, which was created for this browser.
            TabItem item = folder.getItem(folder.getItemCount() - 1);
            tab[0] = item.getText();
            // The tab must hold this browser's control, and the control must fill the folder's
            // whole client area.
            fillsTab[0] = item.getControl() == m_browser.getBrowserControl()
                    && m_browser.getBrowserControl().getBounds().equals(folder.getClientArea());
        });
        // the shared window shows the page in its newest tab
        assertEquals("Browser " + AnyThreadWebBrowser.getSharedBrowserInstanceCount(), tab[0]);
        assertTrue(fillsTab[0]);
        assertEquals(first, m_browser.getUrl());
        // getDocumentContent returns the page's HTML, which must contain the body that was served.
        assertTrue(m_browser.getDocumentContent(), m_browser.getDocumentContent().contains("<body>one</body>"));
        assertEquals("UTF-8", m_browser.getCharset());
        assertEquals("text/html", m_browser.getMimeType());
        // Ready state 4 is the complete state.
        assertEquals(4, m_browser.getReadyState());

        assertTrue(m_browser.navigate(second, null));
        assertEquals(second, m_browser.getUrl());
        assertTrue(m_browser.getDocumentContent().contains("two"));
    }

    @Test(timeout = 60000)
    public void postSendsBodyAndHeaders() {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();

        // The four-argument navigate takes URL, post data, extra headers and options; the header
        // block ends in CRLF, as HTTP requires.
        assertTrue(m_browser.navigate(TestServer.url("/echo"), "greeting=hello", "X-Test: sent\r\n", null));

        String content = m_browser.getDocumentContent();
        // /echo shows the method, the body and the X-Test value each in its own element, hence the
        // > and < around them.
        assertTrue(content, content.contains(">POST<") && content.contains(">greeting=hello<") && content.contains(">sent<"));
    }

    @Test(timeout = 60000)
    public void navigateTextShowsTheHtml() {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();

        // The HTML is given directly; its markup and title must be readable afterwards.
        assertTrue(m_browser.navigateText("<html><head><title>Written</title></head><body><p>hello</p></body></html>", null));

        assertTrue(m_browser.getDocumentContent().contains("<p>hello</p>"));
        assertEquals("Written", AnyThreadWebBrowserDomUtils.getDocumentTitle(m_browser));
    }

    @Test(timeout = 60000)
    public void backAndForwardMoveThroughHistory() {
        String first = TestServer.page("/first.html", FIRST);
        String second = TestServer.page("/second.html", SECOND);
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        m_browser.navigate(first, null);
        m_browser.navigate(second, null);

        // Back from the second page goes to the first, and forward returns to the second.
        assertTrue(m_browser.navigateBack(null));
        assertEquals(first, m_browser.getUrl());
        assertTrue(m_browser.navigateForward(null));
        assertEquals(second, m_browser.getUrl());
    }

    @Test(timeout = 60000)
    public void stopFromAnotherThreadEndsALoadThatTimesOut() throws Exception {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        NavigationOptions options = NavigationOptions.newNavigationOptions(false);
        // The load of /slow is given 3000 ms to reach document complete.
        options.webBrowserControlDocumentCompleteTimeLimit = 3000;
        // Stops the load from a second thread after 1000 ms, while navigate still blocks the test
        // thread.
        Thread stopper = new Thread(() -> {
            sleep(1000);
            m_browser.stop();
        });
        stopper.start();

        long start = System.currentTimeMillis();
        // The stopped load never completes, so navigate waits out its full 3000 ms limit and
        // returns false.
        assertFalse(m_browser.navigate(TestServer.url("/slow"), options));
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // Even after this failure, the control reports state 4 and accepts the next load.
        assertEquals(4, m_browser.getReadyState());

        String first = TestServer.page("/first.html", FIRST);
        assertTrue(m_browser.navigate(first, null));
        assertEquals(first, m_browser.getUrl());
    }

    @Test(timeout = 60000)
    public void navigateDoNothingTimesOutAndLeavesTheBrowserUsable() {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        NavigationOptions options = NavigationOptions.newNavigationOptions(false);
        // navigateDoNothing answers false, but only after the 1000 ms before-navigate limit has
        // passed.
        options.webBrowserControlBeforeNavigateTimeLimit = 1000;

        long start = System.currentTimeMillis();
        assertFalse(m_browser.navigateDoNothing(options));
        assertTrue(System.currentTimeMillis() - start >= 1000);

        assertTrue(m_browser.navigate(TestServer.page("/first.html", FIRST), null));
    }

    @Test(timeout = 60000)
    public void preventNavigationBlocksUntilAllowedAndWaitsReturn() throws Exception {
        String first = TestServer.page("/first.html", FIRST);
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();

        // Options made with true leave navigation prevented after this load, as the next assertion
        // shows.
        assertTrue(m_browser.navigate(first, NavigationOptions.newNavigationOptions(true)));
        assertTrue(m_browser.isPreventNavigation());
        // Its condition already holds here, with no load running and navigation prevented, so the
        // test carries on.
        m_browser.waitUntilNotNavigatingAndIsPreventNavigation();
        try {
            // While navigation is prevented, navigate throws FetchRuntimeException and the count
            // stays at 1.
            m_browser.navigate(first, null);
            fail("navigation should be prevented");
        } catch (FetchRuntimeException expected) {
        }
        assertEquals(1, m_browser.getNavigationCount());

        // This thread blocks until setPreventNavigation(false) lifts the flag; the join with a
        // 5000 ms limit checks that it woke.
        Thread waiter = new Thread(() -> m_browser.waitUntilNotNavigatingAndIsAllowNavigation());
        waiter.start();
        m_browser.setPreventNavigation(false);
        waiter.join(5000);
        assertFalse(waiter.isAlive());

        // Waits until the count reaches 2, which the next navigate brings about.
        Thread counter = new Thread(() -> m_browser.waitUntilNavigationCountReaches(2));
        counter.start();
        assertTrue(m_browser.navigate(first, null));
        counter.join(5000);
        assertFalse(counter.isAlive());
        // Waits for the navigation to finish before the count and the flag are read.
        m_browser.waitUntilNotNavigating();
        assertEquals(2, m_browser.getNavigationCount());
        assertFalse(m_browser.isPreventNavigation());
    }

    @Test(timeout = 60000)
    public void navigationNamingAnotherBrowserIsCarriedOutThere() {
        String first = TestServer.page("/first.html", FIRST);
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        AnyThreadWebBrowser other = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        try {
            m_browser.navigate(first, null);

            // The options name the other browser to carry out the POST and to take the prevent
            // flag. m_browser keeps its page and its allowed state, while the other browser gets
            // the echo page and the flag.
            assertTrue(m_browser.navigate(TestServer.url("/echo"), "moved=yes", "X-Test: carried\r\n",
                    NavigationOptions.newNavigationOptions(true, other)));

            assertEquals(first, m_browser.getUrl());
            assertFalse(m_browser.isPreventNavigation());
            assertTrue(other.isPreventNavigation());
            String content = other.getDocumentContent();
            assertTrue(content, content.contains(">POST<") && content.contains(">moved=yes<") && content.contains(">carried<"));
        } finally {
            other.dispose();
        }
    }

    @Test(timeout = 60000)
    public void aPageNavigatingByItselfIsReportedUnlessAllowed() throws Exception {
        String second = TestServer.page("/second.html", SECOND);
        // After onload, the page moves itself to /second.html once 300 ms have passed, which is
        // after navigate has returned.
        String moving = TestServer.page("/moving.html",
                "<html><body onload=\"setTimeout(function() { location.href = '/second.html'; }, 300)\">moving</body></html>");
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is captured to catch the report of the load that no call asked for.
        System.setErr(new PrintStream(reported, true));
        try {
            assertTrue(m_browser.navigate(moving, null));
            // Polls until the moved-to page has fully loaded, so the report has been written.
            waitForUrl(second);
        } finally {
            System.setErr(err);
        }
        assertTrue(reported.toString(), reported.toString().contains("Asynchronous navigation"));

        NavigationOptions allowing = NavigationOptions.newNavigationOptions(false);
        // With allowBrowserAsynchronousNavigation set, the same self-navigation is not reported.
        allowing.allowBrowserAsynchronousNavigation = true;
        // The buffer is emptied so that only the second run's output is checked.
        reported.reset();
        System.setErr(new PrintStream(reported, true));
        try {
            assertTrue(m_browser.navigate(moving, allowing));
            waitForUrl(second);
        } finally {
            System.setErr(err);
        }
        assertFalse(reported.toString(), reported.toString().contains("Asynchronous navigation"));
        assertTrue(m_browser.navigate(TestServer.page("/first.html", FIRST), null));
    }

    @Test(timeout = 60000)
    public void unsupportedNavigationsRefuseAndReleaseTheBrowser() {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        try {
            // Mousing over throws an SWTException whose wrapped throwable says "Not yet
            // implemented.".
            m_browser.navigateByMousingOver(new ElementIdentifier(), null);
            fail("mousing over is not implemented");
        } catch (SWTException e) {
            assertEquals("Not yet implemented.", e.throwable.getMessage());
        }
        try {
            // setUrl is refused with FetchRuntimeException.
            m_browser.setUrl(TestServer.url("/first.html"));
            fail("setUrl is refused");
        } catch (FetchRuntimeException expected) {
        }

        // The refusals leave the browser not navigating and with a navigation count of 1, and it
        // still takes a normal load.
        assertFalse(m_browser.isNavigating());
        assertEquals(1, m_browser.getNavigationCount());
        assertTrue(m_browser.navigate(TestServer.page("/first.html", FIRST), null));
    }

    @Test(timeout = 60000)
    public void embeddedBrowserNavigates() {
        // A shell is built and opened on the shared display thread, and the browser is then
        // created inside that shell instead of in a shared tab.
        final Display display = AnyThreadWebBrowser.getSharedDisplay();
        final Shell[] shell = new Shell[1];
        display.syncExec(() -> {
            shell[0] = new Shell(display);
            shell[0].setLayout(new FillLayout());
            shell[0].open();
        });
        try {
            AnyThreadWebBrowser embedded = AnyThreadWebBrowser.newAnyThreadWebBrowser(shell[0], SWT.NONE);
            String first = TestServer.page("/first.html", FIRST);

            assertTrue(embedded.navigate(first, null));
            assertEquals(first, embedded.getUrl());
        } finally {
            // Disposing the shell in finally also disposes the child controls it contains.
            display.syncExec(() -> shell[0].dispose());
        }
    }

    @Test(timeout = 60000)
    public void disposeRemovesTheTabOnce() {
        // Counts before creation, so that creating the browser and then disposing it must each
        // change the instance and tab counts by exactly one.
        int count = AnyThreadWebBrowser.getSharedBrowserInstanceCount();
        AnyThreadWebBrowser browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        int tabs = tabCount();
        assertEquals(count + 1, AnyThreadWebBrowser.getSharedBrowserInstanceCount());

        browser.dispose();

        assertTrue(browser.isDisposed());
        assertEquals(count, AnyThreadWebBrowser.getSharedBrowserInstanceCount());
        assertEquals(tabs - 1, tabCount());
        // A second dispose changes nothing, so the count is not lowered twice.
        browser.dispose();
        assertEquals(count, AnyThreadWebBrowser.getSharedBrowserInstanceCount());
    }

    static int tabCount() {
        final int[] count = new int[1];
        // The tab folder is read on the display thread, and its count comes back through a
        // one-slot array.
        AnyThreadWebBrowser.getSharedDisplay().syncExec(() -> count[0] = AnyThreadWebBrowser.getSharedTabFolder().getItemCount());
        return count[0];
    }

    private void waitForUrl(String url) {
        // Loops until the URL matches and the ready state is 4, so that a half-loaded target page
        // is not taken as finished.
        while (!url.equals(m_browser.getUrl()) || m_browser.getReadyState() != 4) {
            sleep(100);
        }
    }

    /**
     * Turns the checked InterruptedException into an unchecked one, so lambdas and polling loops
     * can call this.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
