/*
 * Runs one JUnit test by hand against a live browser. It navigates to a page, prints the document
 * content three times two seconds apart, then blocks on an empty message dialog until the user
 * dismisses it; setUp and tearDown only call the superclass.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.util.javax.Threads;

import javax.swing.JOptionPane;

import junit.framework.TestCase;

public class AnyThreadWebBrowserTestCase extends TestCase
{

    protected void setUp() throws Exception
    {
        super.setUp();
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
    }

    public void test1()
    {
        String url = "http://intranet.example:8080/test/ajax/test4.jsp";

        NavigationOptions options = NavigationOptions.newNavigationOptions(false);
        AnyThreadWebBrowser browser = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        browser.navigate(url, options);
        printBrowserContent(browser);
        Threads.sleep(2000);
        printBrowserContent(browser);
        Threads.sleep(2000);
        printBrowserContent(browser);

        JOptionPane.showMessageDialog(null, "");
    }

    private void printBrowserContent(AnyThreadWebBrowser browser)
    {
        String content = browser.getDocumentContent();

        System.out.println("===================\n" + content);
    }
}
