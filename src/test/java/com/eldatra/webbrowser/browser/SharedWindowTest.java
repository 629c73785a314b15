package com.eldatra.webbrowser.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The shared window's first creation; surefire gives each test class a JVM of its own, and SWT
 * on GTK cannot make a second display in one, so this stays alone in its class.
 */
public class SharedWindowTest {

    @Test(timeout = 60000)
    public void twoThreadsMakingTheFirstSharedBrowsersShareOneWindow() throws Exception {
        final AnyThreadWebBrowser[] browsers = new AnyThreadWebBrowser[2];
        // Holding both threads at one latch makes their first newAnyThreadWebBrowser calls race to
        // create the shared window.
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            threads[i] = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                browsers[index] = AnyThreadWebBrowser.newAnyThreadWebBrowser();
            });
            threads[i].start();
        }
        start.countDown();
        for (Thread thread : threads) {
            // A thread still running after 20 seconds fails here, before the checks below read a
            // null slot.
            thread.join(20000);
            assertFalse(thread.isAlive());
        }

        // One display and two tabs: the race gave a single window, not one each.
        assertSame(browsers[0].getBrowserControlDisplay(), browsers[1].getBrowserControlDisplay());
        assertEquals(2, NavigationTest.tabCount());
        assertEquals(2, AnyThreadWebBrowser.getSharedBrowserInstanceCount());
    }
}
