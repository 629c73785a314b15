/*
 * Checks what the browser reports while it loads pages: the rows of the shared event log,
 * BrowserListener, progress and location listeners, popups through OpenWindowListener, the
 * download-behaviour settings and print. Listeners write into m_events, a synchronized list, so
 * that the test thread can read entries added from listener calls. The log is read from the table
 * on the shared event composite, starting at the row count taken before the action so that rows
 * from earlier loads are skipped. Tests that capture System.err or System.out restore them in
 * finally.
 */
package com.eldatra.webbrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatra.other.org.eclipse.swt.browser.LocationEvent;
import com.eldatra.other.org.eclipse.swt.browser.LocationListener;
import com.eldatra.other.org.eclipse.swt.browser.OpenWindowListener;
import com.eldatra.other.org.eclipse.swt.browser.ProgressEvent;
import com.eldatra.other.org.eclipse.swt.browser.ProgressListener;
import com.eldatra.other.org.eclipse.swt.browser.WindowEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Events, listeners, download behaviour and printing, from the test's thread.
 */
public class EventsTest {
    private AnyThreadWebBrowser m_browser;
    private final List m_events = Collections.synchronizedList(new ArrayList());

    @Before
    public void createBrowser() {
        m_browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
    }

    @After
    public void disposeBrowser() {
        m_browser.dispose();
    }

    /** @return the event log's rows from the given one on, each "event | url | details" */
    private static List logRows(final int from) {
        // Filled inside syncExec because SWT widgets may only be read on their display's thread;
        // the list is returned once syncExec has finished.
        final List rows = new ArrayList();
        AnyThreadWebBrowser.getSharedDisplay().syncExec(() -> {
            // The log table is the composite's first child, and each row joins the item's three
            // columns with " | ".
            Table table = (Table) AnyThreadWebBrowser.s_sharedBrowserEventComposite.getChildren()[0];
            TableItem[] items = table.getItems();
            for (int i = from; i < items.length; i++) {
                rows.add(items[i].getText(0) + " | " + items[i].getText(1) + " | " + items[i].getText(2));
            }
        });
        return rows;
    }

    @Test(timeout = 60000)
    public void eventLogShowsTheNavigationsEvents() {
        // Rows already in the log are counted, so only this navigation's rows are compared.
        int from = logRows(0).size();
        String url = TestServer.url("/echo");

        // A POST with body a=b and one extra header, which the BEFORENAVIGATE2 row records in its
        // details column.
        m_browser.navigate(url, "a=b", "X-Test: logged\r\n", null);

        // For this top-level load, both window fields hold the control's own dispatch address, as
        // the expected rows show.
        int address = m_browser.getBrowserControl().getBrowserDispatchAddress();
        String window = "EventWindow=" + address + ", BrowserWindow=" + address;
        // DOWNLOADCOMPLETE has an empty URL and an empty details column.
        assertEquals(Arrays.asList(
                "BEFORENAVIGATE2 | " + url + " | PostData=a=b, HeaderString=X-Test: logged\r\n, TargetFrameName=null, " + window,
                "NAVIGATECOMPLETE2 | " + url + " | " + window,
                "DOWNLOADCOMPLETE |  | ",
                "DOCUMENTCOMPLETE | " + url + " | " + window), logRows(from));
    }

    @Test(timeout = 60000)
    public void browserListenerGetsTheCompletionEventsUntilRemoved() {
        // Records each event's string form, which the expected list shows to be the event name.
        final BrowserListener listener = event -> m_events.add(event.toString());
        // The listener is added and later removed on the control's display thread through
        // syncExec.
        m_browser.getBrowserControlDisplay().syncExec(() -> m_browser.getBrowserControl().addBrowserListener(listener));

        m_browser.navigate(TestServer.page("/first.html", NavigationTest.FIRST), null);
        // Only the three completion events reach BrowserListener, and no before-navigate entry
        // appears.
        assertEquals(Arrays.asList("navigateComplete2", "downloadComplete", "documentComplete"), m_events);

        m_browser.getBrowserControlDisplay().syncExec(() -> m_browser.getBrowserControl().removeBrowserListener(listener));
        m_browser.navigate(TestServer.page("/second.html", NavigationTest.SECOND), null);
        // After removal, the second load adds nothing, leaving the first three entries.
        assertEquals(3, m_events.size());
    }

    @Test(timeout = 60000)
    public void progressAndLocationListenersUntilRemoved() {
        String first = TestServer.page("/first.html", NavigationTest.FIRST);
        ProgressListener progressListener = new ProgressListener() {
            public void changed(ProgressEvent event) {
            }

            public void completed(ProgressEvent event) {
                m_events.add("completed");
            }
        };
        LocationListener locationListener = new LocationListener() {
            public void changing(LocationEvent event) {
                m_events.add("changing " + event.location);
            }

            public void changed(LocationEvent event) {
                m_events.add("changed " + event.location);
            }
        };
        m_browser.addProgressListener(progressListener);
        m_browser.addLocationListener(locationListener);

        m_browser.navigate(first, null);
        m_browser.getReadyState(); // the synchronizer's listener comes first: let the others finish
        // changing and changed carry the URL being loaded, and completed comes once the load has
        // finished.
        assertEquals(Arrays.asList("changing " + first, "changed " + first, "completed"), m_events);

        m_browser.removeProgressListener(progressListener);
        m_browser.removeLocationListener(locationListener);
        m_browser.navigate(first, null);
        // With both listeners removed, the repeated load adds no entries.
        assertEquals(3, m_events.size());
    }

    @Test(timeout = 60000)
    public void openWindowListenerTakesThePopupElseItIsBlocked() {
        String second = TestServer.page("/second.html", NavigationTest.SECOND);
        m_browser.navigate(TestServer.page("/popup.html",
                "<html><body><a href=\"/second.html\" target=\"_blank\">pop</a></body></html>"), null);
        // m_events holds both the popup browsers and the event types of their loads, told apart by
        // their class.
        final List popups = m_events;
        OpenWindowListener listener = new OpenWindowListener() {
            public void open(WindowEvent event) {
                // Each popup gets a new browser whose control is handed back through
                // event.browser, so the page opens there. Its listener records event types so the
                // test can see when the load is complete.
                AnyThreadWebBrowser popup = AnyThreadWebBrowser.newAnyThreadWebBrowser();
                popup.getBrowserControl().addBrowserListener(loaded -> popups.add(loaded.getType()));
                popups.add(popup);
                event.browser = popup.getBrowserControl();
            }
        };
        // The clicked page itself does not change, so waiting for document complete is turned off.
        NavigationOptions noWait = NavigationOptions.newNavigationOptions(false);
        noWait.shouldWaitForDocumentCompleteEvent = false;
        AnchorIdentifier anchor = new AnchorIdentifier();
        anchor.setHtmlTextFragments(Collections.singletonList("pop"));
        m_browser.addOpenWindowListener(listener);

        // The popup's own browser reports the load it did not start as asynchronous navigation.
        PrintStream err = System.err;
        ByteArrayOutputStream reported = new ByteArrayOutputStream();
        System.setErr(new PrintStream(reported, true));
        try {
            m_browser.navigateByClickingAnchor(anchor, noWait);
            // Polls until the popup records DOCUMENT_COMPLETE; the test timeout ends the loop if
            // it never comes.
            while (!popups.contains(BrowserEventType.DOCUMENT_COMPLETE)) {
                NavigationTest.sleep(100);
            }
            // The popup browser is added before event.browser is set, so it is the first entry.
            assertEquals(second, ((AnyThreadWebBrowser) popups.get(0)).getUrl());
            ((AnyThreadWebBrowser) popups.get(0)).dispose();
        } finally {
            System.setErr(err);
        }
        // The popup's browser saw a load it did not start itself and wrote "Asynchronous
        // navigation" to System.err.
        assertTrue(reported.toString(), reported.toString().contains("Asynchronous navigation"));

        // Without a listener, no new browser is made: the instance count is unchanged, and the log
        // instead gets a NEWWINDOW2 row whose EventWindow is 0.
        m_browser.removeOpenWindowListener(listener);
        int count = AnyThreadWebBrowser.getSharedBrowserInstanceCount();
        int from = logRows(0).size();
        m_browser.navigateByClickingAnchor(anchor, noWait);
        // Polls the log from the recorded row count until that row appears.
        while (!logRows(from).contains("NEWWINDOW2 |  | EventWindow=0, BrowserWindow=" + m_browser.getBrowserControl().getBrowserDispatchAddress())) {
            NavigationTest.sleep(100);
        }
        // The list still holds only the one popup browser from the first click.
        assertEquals(1, popups.stream().filter(AnyThreadWebBrowser.class::isInstance).count());
        assertEquals(count, AnyThreadWebBrowser.getSharedBrowserInstanceCount());
    }

    @Test(timeout = 60000)
    public void downloadFlagsDecideWhetherRequestsAskForNoCache() {
        String url = TestServer.page("/flags.html", NavigationTest.SECOND);
        m_browser.navigate(url, null);
        assertEquals("GET /flags.html Pragma=no-cache body=", lastRequest());

        m_browser.setDownloadBehavior(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_EVERYTHING);
        m_browser.navigate(url, null);
        assertEquals("GET /flags.html Pragma=null body=", lastRequest());

        // setDefaultDownloadBehavior reads the system property, so setting it to
        // DOWNLOAD_BEHAVIOR_DEFAULT brings no-cache back.
        System.setProperty(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_PROPERTY, String.valueOf(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_DEFAULT));
        m_browser.setDefaultDownloadBehavior();
        m_browser.navigate(url, null);
        assertEquals("GET /flags.html Pragma=no-cache body=", lastRequest());

        // A browser created while the property is set starts with that behaviour, without any
        // call.
        System.setProperty(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_PROPERTY, String.valueOf(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_EVERYTHING));
        AnyThreadWebBrowser configured = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        try {
            configured.navigate(url, null);
            assertEquals("GET /flags.html Pragma=null body=", lastRequest());
        } finally {
            configured.dispose();
        }

        // The property value must be a decimal number, so "0x70" makes setDefaultDownloadBehavior
        // throw NumberFormatException.
        System.setProperty(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_PROPERTY, "0x70");
        try {
            m_browser.setDefaultDownloadBehavior();
            fail("a hex flags setting should not parse");
        } catch (NumberFormatException expected) {
        } finally {
            // Cleared in finally, so later browsers and tests start from the default again.
            System.clearProperty(AnyThreadWebBrowser.DOWNLOAD_BEHAVIOR_PROPERTY);
        }
    }

    private static String lastRequest() {
        return (String) TestServer.s_requests.get(TestServer.s_requests.size() - 1);
    }

    @Test(timeout = 60000)
    public void printWritesThePagesText() {
        m_browser.navigate(TestServer.page("/print.html", "<html><body><p>printable text</p></body></html>"), null);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // Output is captured from System.out, which is restored in finally even if print
            // throws.
            m_browser.print();
        } finally {
            System.setOut(out);
        }
        // The page's text must appear in what was printed.
        assertTrue(printed.toString(), printed.toString().contains("printable text"));
    }
}
