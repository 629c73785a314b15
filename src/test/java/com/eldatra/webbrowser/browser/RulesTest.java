/*
 * Checks, without creating a browser, the pieces the navigation tests rest on: BrowserLock's
 * one-navigation rule, Threads.sleep when interrupted, EncodeUtil.decodeHtml, the mapping from
 * explorer event ids to BrowserEventType, and the null cases of OleAutomationUtils. Each test
 * builds what it needs and shares no state.
 */
package com.eldatra.webbrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Threads;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.swt.ole.OleAutomationUtils;

import org.eclipse.swt.ole.win32.Variant;
import org.junit.Test;

/**
 * The rules the navigation jobs rest on, without a browser.
 */
public class RulesTest {

    @Test
    public void lockRefusesASecondNavigationAndAnUnlockWithoutLock() {
        BrowserLock lock = new BrowserLock();
        NavigationOptions options = NavigationOptions.newNavigationOptions(false);
        try {
            // Unlocking before any lock is an error.
            lock.unlockForNavigation(options);
            fail("unlock without lock");
        } catch (FetchRuntimeException expected) {
        }

        lock.lockForNavigation(options);
        try {
            // A second lock before the unlock is refused; only the completed lock and unlock pair
            // is counted, giving 1.
            lock.lockForNavigation(options);
            fail("a second navigation while one is in progress");
        } catch (FetchRuntimeException expected) {
        }
        lock.unlockForNavigation(options);
        assertEquals(1, lock.getNavigationCount());
    }

    @Test
    public void sleepEndsEarlyWhenInterruptedAndKeepsTheFlag() {
        // The interrupt flag is set first, so the 5000 ms sleep ends within a second and the flag
        // is still set for Thread.interrupted to see and clear.
        Thread.currentThread().interrupt();
        long start = System.currentTimeMillis();
        Threads.sleep(5000);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(Thread.interrupted());
    }

    @Test
    public void decodeHtmlReplacesEntities() {
        // Named and numeric entities are decoded. &nbsp; becomes U+00A0 when the second argument
        // is false and a plain space when it is true.
        assertEquals("a & \"b\" < c \u00a0\u00e9", EncodeUtil.decodeHtml("a &amp; &quot;b&quot; &lt; c &nbsp;&#233;", false));
        assertEquals("x y", EncodeUtil.decodeHtml("x&nbsp;y", true));
        assertNull(EncodeUtil.decodeHtml(null, false));
    }

    @Test
    public void unknownExplorerEventHasNoBrowserEventType() {
        // Event id 259 maps to DOCUMENT_COMPLETE, while 250, BeforeNavigate2, has no type and
        // throws.
        assertEquals(BrowserEventType.DOCUMENT_COMPLETE, BrowserEventType.getTypeFromExplorerTypeId(259));
        try {
            BrowserEventType.getTypeFromExplorerTypeId(250);
            fail("BeforeNavigate2 is not forwarded to BrowserListener");
        } catch (FetchRuntimeException expected) {
        }
    }

    @Test
    public void automationHelpersAnswerNothingForNoAutomation() {
        // A null automation gives null for strings and objects and 0 for ints, rather than
        // throwing.
        assertNull(OleAutomationUtils.getPropertyString(null, "title"));
        assertEquals(0, OleAutomationUtils.getPropertyInt(null, "length"));
        assertNull(OleAutomationUtils.getPropertyOleAutomation(null, "body"));
        assertNull(OleAutomationUtils.invokeReturnOleAutomation(null, new String[] { "item", "index" }, new Variant[] { new Variant(0) }));
    }
}
