/*
 * Drives AnyThreadWebBrowser by hand from a main method: logging is set up, and then test runs the
 * single scenario in runTests9, which navigates a browser and prints its state. createWebBrowser
 * builds a browser and defines two handlers around it. A location-changing handler can stop a
 * navigation, or cancel it and reroute it on another thread. An open-window handler supplies a
 * freshly built browser. The reroute path and the changing handler share the m_changing flag
 * through isChanging and setChanging, so a navigation started by a reroute is not caught and
 * rerouted again. getStartingUrlString asks the user for a URL in a dialog, and
 * printWebBrowserState logs the browser's navigation and document properties.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.util.javax.Threads;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.other.org.eclipse.swt.browser.Browser;
import com.eldatra.other.org.eclipse.swt.browser.LocationEvent;
import com.eldatra.other.org.eclipse.swt.browser.LocationEvent2;
import com.eldatra.other.org.eclipse.swt.browser.LocationListener;
import com.eldatra.other.org.eclipse.swt.browser.OpenWindowListener;
import com.eldatra.other.org.eclipse.swt.browser.WindowEvent;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.swt.ole.win32.Variant;

public class AnyThreadWebBrowserTest
{
    /**
     * Shared logger; main replaces the root appenders, so every message goes to the console once,
     * in the layout set there.
     */
    public static Logger s_logger = Logger.getLogger(AnyThreadWebBrowserTest.class);

    public static void main(String[] args) throws Exception
    {
        // BasicConfigurator installs a default console appender, which is removed again below so
        // messages are not printed twice. The pattern gives elapsed milliseconds padded to four
        // characters, then the message, then a newline; Level.ALL lets every debug call through.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.ALL);
        Layout layout = new PatternLayout("%4r %m%n");
        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(new ConsoleAppender(layout));

        Windows.setFetchLookAndFeel();

        AnyThreadWebBrowserTest webBrowserTest = new AnyThreadWebBrowserTest();
        webBrowserTest.test();
    }

    public void test() throws Exception
    {
        runTests9();
    }

    /**
     * Site property id passed to Browser.setSiteProperty in runTests7, together with an OR of the
     * DLCTL flags below.
     */
    static final int DISPID_AMBIENT_DLCONTROL = -5512;
    static final int DLCTL_DLIMAGES      = 0x00000010;     // Download images
    static final int DLCTL_VIDEOS        = 0x00000020;     // Download videos
    static final int DLCTL_BGSOUNDS      = 0x00000040;     // Download background sounds
    static final int DLCTL_NO_SCRIPTS    = 0x00000080;     // Don't run scripts
    static final int DLCTL_NO_JAVA       = 0x00000100;     // Don't run Java
    static final int DLCTL_NO_RUNACTIVEXCTLS    = 0x00000200;     // Don't run Active X controls
    static final int DLCTL_NO_DLACTIVEXCTLS     = 0x00000400;     // Don't download Active X controls
    static final int DLCTL_DOWNLOADONLY  = 0x00000800;     // Download, don't render
    static final int DLCTL_NO_FRAMEDOWNLOAD     = 0x00001000;     // Don't download frames
    static final int DLCTL_RESYNCHRONIZE = 0x00002000;     // Resynch with server
    static final int DLCTL_PRAGMA_NO_CACHE      = 0x00004000;     // Don't get cached content
    static final int DLCTL_FORCEOFFLINE  = 0x10000000;     // Work offline
    static final int DLCTL_NO_CLIENTPULL = 0x20000000;     // Don't honor meta refresh
    static final int DLCTL_SILENT        = 0x40000000;     // Don't display dialogs

    /**
     * Navigates to a local file URL with asynchronous navigation allowed and logs the browser
     * state including the document content. It then navigates again by clicking the element that
     * matches the given HTML text fragment.
     */
    private void runTests9() {
        AnyThreadWebBrowser webBrowser = createWebBrowser();

        NavigationOptions navigationOptions = NavigationOptions.newNavigationOptions(false);
        navigationOptions.allowBrowserAsynchronousNavigation = true;
        s_logger.debug("Allow Async: " + navigationOptions.allowBrowserAsynchronousNavigation);
        String url = "file:///C:/Documents%20and%20Settings/testuser/Desktop/cross_dhtml.html";
        webBrowser.navigate(url, navigationOptions);
        printWebBrowserState(webBrowser, true);

        // The element is identified only by a list of raw HTML text fragments; here the single
        // fragment is part of an onclick attribute in the page source.
        ElementIdentifier elementIdentifier = new ElementIdentifier();
        String[] htmlTextFragments = new String[] {
                "d=text onclick=\"changeCol('#ccdd",
        };
        elementIdentifier.setHtmlTextFragments(Arrays.asList(htmlTextFragments));
        webBrowser.setPreventNavigation(false);
        webBrowser.navigateByClickingElement(elementIdentifier, navigationOptions);
    }

    private void runTests8() throws Exception {
        AnyThreadWebBrowser webBrowser = createWebBrowser();

        String url = getStartingUrlString();
        webBrowser.navigate(url, null);

    }

    /**
     * Builds the download-control value by OR-ing the flags; for example DLCTL_NO_JAVA (0x100) |
     * DLCTL_DOWNLOADONLY (0x800) gives 0x900. The value is set on the underlying Browser control
     * before navigate is called.
     */
    private void runTests7() throws Exception {
        int downloadFlags = DLCTL_SILENT | DLCTL_NO_CLIENTPULL | DLCTL_PRAGMA_NO_CACHE | DLCTL_NO_FRAMEDOWNLOAD
                | DLCTL_DOWNLOADONLY | DLCTL_NO_DLACTIVEXCTLS | DLCTL_NO_RUNACTIVEXCTLS | DLCTL_NO_JAVA;

        AnyThreadWebBrowser webBrowser = createWebBrowser();

        Browser browser = webBrowser.getBrowserControl();
        browser.setSiteProperty(DISPID_AMBIENT_DLCONTROL, new Variant(downloadFlags));

        String url = getStartingUrlString();
        webBrowser.navigate(url, null);
    }
    /**
     * Opens five browsers one after another, each navigating to a different site with a two-second
     * pause after it. The second, first and fourth are disposed at points in between, and a final
     * one-minute sleep keeps the remaining browsers alive before the method returns.
     */
    private void runTests6() throws Exception
    {
        AnyThreadWebBrowser webBrowser1 = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        webBrowser1.navigate("http://www.google.com", null);
        Threads.sleep(2000);

        AnyThreadWebBrowser webBrowser2 = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        webBrowser2.navigate("http://www.yahoo.com", null);
        Threads.sleep(2000);

        AnyThreadWebBrowser webBrowser3 = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        webBrowser3.navigate("http://golf.com", null);
        Threads.sleep(2000);

        webBrowser2.dispose();
        Threads.sleep(2000);
        webBrowser1.dispose();
        Threads.sleep(2000);

        AnyThreadWebBrowser webBrowser4 = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        webBrowser4.navigate("http://weather.com", null);
        Threads.sleep(2000);

        AnyThreadWebBrowser webBrowser5 = AnyThreadWebBrowser.newAnyThreadWebBrowser();
        webBrowser5.navigate("http://amazon.com", null);
        Threads.sleep(2000);

        webBrowser4.dispose();

        Threads.sleep(60000);
    }

    private void runTests5(AnyThreadWebBrowser webBrowser)
    {
    }

    private void runTests4(AnyThreadWebBrowser webBrowser)
    {
        webBrowser.navigate("http://www.vendor.example", NavigationOptions.newNavigationOptions(true));
        webBrowser.setPreventNavigation(false);
        webBrowser.navigate("http://www.google.com", NavigationOptions.newNavigationOptions(true));
        webBrowser.setPreventNavigation(false);
    }

    /**
     * Repeats navigate-and-print until the dialog returns null (Cancel or closing it) or a blank
     * entry; the trim makes an all-spaces entry end the loop as well.
     */
    private void runTests3(AnyThreadWebBrowser webBrowser)
    {
        String urlString = getStartingUrlString();

        while (urlString!=null && !urlString.trim().equals(""))
        {
            webBrowser.navigate(urlString, null);
            printWebBrowserState(webBrowser, false);

            urlString = getStartingUrlString();
        }
    }

    private void runTests2(AnyThreadWebBrowser webBrowser)
    {
        String urlString = getStartingUrlString();
        webBrowser.navigate(urlString, null);
    }

    private void runTests1(final AnyThreadWebBrowser webBrowser)
    {
    }

    /**
     * Creates a new AnyThreadWebBrowser and defines a LocationListener and an OpenWindowListener
     * around it; both close over the final webBrowser, so rerouted navigations and new windows are
     * tied to that browser.
     */
    private AnyThreadWebBrowser createWebBrowser()
    {
        final AnyThreadWebBrowser webBrowser = AnyThreadWebBrowser.newAnyThreadWebBrowser();

        new LocationListener()
        {
            public void changing(LocationEvent event)
            {
                s_logger.debug("Test.LocationListener.changing "
                        + ToStringBuilder.reflectionToString(event));

                // While a reroute is in progress, the event is left untouched, so the navigation
                // issued by the reroute thread itself goes through instead of being rerouted
                // again.
                if (isChanging(webBrowser))
                {
                    s_logger.debug("RE-ROUTING NAVIGATION IN PROGRESS: " + event.location);
                }
                else
                {
                    LocationEvent2 event2;
                    try
                    {
                        // postData and headerString exist only on LocationEvent2; if the event is
                        // a plain LocationEvent, the cast fails, the event is logged and the
                        // exception is rethrown to the caller of changing.
                        event2 = (LocationEvent2) event;
                    }
                    catch (RuntimeException err)
                    {
                        s_logger.debug("ERROR during Test.LocationListener.changing "
                                + ToStringBuilder.reflectionToString(event));
                        err.printStackTrace();
                        throw err;
                    }

                    String url = event2.location;
                    final String postData = event2.postData;
                    final String headerString = event2.headerString;


                    boolean newWindow;
                    boolean stopNavigation;
                    // Markers are searched for in the post data when there is a body and in the
                    // URL otherwise, so a GET is triggered by its query string and a POST by its
                    // body.
                    if (postData == null)
                    {
                        newWindow = StringUtils.contains(url, "newWindow");
                        stopNavigation = StringUtils.contains(url, "STOP");
                    }
                    else
                    {
                        newWindow = StringUtils.contains(postData, "newWindow");
                        stopNavigation = StringUtils.contains(postData, "STOP");
                    }

                    final String changedUrl;
                    final String changedPostData;
                    boolean changeMethodType = false;
                    if (postData == null && StringUtils.contains(url, "changeMethodType"))
                    {
                        changeMethodType = true;
                        changedUrl = StringUtils.substringBefore(url, "?");
                        changedPostData = StringUtils.substringAfter(url, "?");
                    }
                    else if (postData != null && StringUtils.contains(postData, "changeMethodType"))
                    {
                        changeMethodType = true;
                        changedUrl = url + "?" + postData;
                        changedPostData = null;
                    }
                    else
                    {
                        changeMethodType = false;
                        changedUrl = url;
                        changedPostData = postData;
                    }

                    // STOP takes precedence over the other markers: the navigation is cancelled
                    // and nothing is rerouted.
                    if (stopNavigation)
                    {
                        s_logger.debug("STOPPING NAVIGATION " + changedUrl + "?" + changedPostData);
                        event.doit = false;
                    }
                    else if (newWindow || changeMethodType)
                    {
                        s_logger.debug("RE-ROUTING NAVIGATION STARTED: " + event.location);
                        // The flag is set before the replacement navigation is started, so the
                        // changing event raised by that navigation finds isChanging true and
                        // passes through.
                        setChanging(webBrowser, true);

                        event2.doit = false;
                        Runnable changeNavigationRunnable = new Runnable()
                        {
                            public void run()
                            {
                                String reroutedUrl = StringUtils.replaceOnce(changedUrl, "/test/", "/test/REROUTED");
                                webBrowser.navigate(reroutedUrl, changedPostData, headerString, null);
                                s_logger.debug("RE-ROUTING NAVIGATION FINISHED: " + event.location);

                                setChanging(webBrowser, false);
                            }
                        };
                        Thread changeNavigationThread = webBrowser.getThread(changeNavigationRunnable);
                        changeNavigationThread.start();
                    }
                }
            }

            public void changed(LocationEvent event)
            {
                s_logger.debug("Test.LocationListener.changed "
                        + ToStringBuilder.reflectionToString(event));
            }
        };

        // For a new window, a complete browser with its own handlers is built by calling
        // createWebBrowser again, and its Browser control is handed back through event.browser.
        new OpenWindowListener()
        {
            public void open(WindowEvent event)
            {
                s_logger.debug("WindowEvent.open " + ToStringBuilder.reflectionToString(event));

                AnyThreadWebBrowser anyThreadBrowser = createWebBrowser();
                event.browser = anyThreadBrowser.getBrowserControl();
            }
        };

        return webBrowser;
    }

    /**
     * One flag for every browser this object creates; the webBrowser arguments of isChanging and
     * setChanging do not select a separate flag.
     */
    private AtomicBoolean m_changing = new AtomicBoolean(false);

    /**
     * Returns the shared flag; the argument is not read.
     */
    public boolean isChanging(AnyThreadWebBrowser webBrowser)
    {
        synchronized (m_changing)
        {
            return m_changing.get();
        }
    }

    /**
     * Sets the shared flag, returning early when it already holds the requested value. true is
     * stored at once, and false is stored at once when called off the SWT event thread. On that
     * thread the store is done by a new thread, so the flag can still read true for a short time
     * after this call returns.
     */
    private void setChanging(AnyThreadWebBrowser webBrowser, boolean changing)
    {
        synchronized (m_changing)
        {
            s_logger.debug("CHANGING: " + m_changing.get() + " to " + changing);

            // isChanging takes the same monitor again; Java monitors are reentrant, so this does
            // not block.
            if (changing == isChanging(webBrowser))
            {
                return;
            }

            if (changing)
            {
                m_changing.set(changing);
            }
            else
            {
                // Clearing the flag on the SWT event thread is handed off to a separate thread
                if (webBrowser.currentThreadIsSwtEventThread())
                {
                    Runnable runnable = new Runnable()
                    {
                        public void run()
                        {
                            s_logger.debug("CHANGING (moved off of SWT Thread) before document complete.");
                            s_logger.debug("CHANGING (moved off of SWT Thread) after document complete.");

                            m_changing.set(false);
                        }
                    };
                    Thread thread = webBrowser.getThread(runnable);
                    thread.start();
                }
                else
                {
                    s_logger.debug("CHANGING  before document complete.");
                    s_logger.debug("CHANGING after document complete.");

                    m_changing.set(changing);
                }
            }
        }
    }

    /**
     * Shows a modal dialog with an editable combo box of start URLs and returns the combo box's
     * selected item when OK is pressed; Cancel or closing the dialog returns null.
     */
    private String getStartingUrlString()
    {
        String urlString = null;

        String[] urlStrings = new String[] {"http://localhost:8080/test/page.html",
                                            "http://localhost:8080/test2/temp.html",
                                            "http://tutorial.example/HTMLcourse/frames/frameset1.htm",
                                            "http://www.nba.com/statistics",
                                            "http://www.treasury.state.al.us/index.html",
                                            "http://www.nba.com",
                                            "http://www.vendor.example",
                                            "http://www.google.com",
                                            "http://www.yahoo.com",
                                            "http://cars.com",
                                            "http://weather.yahoo.com",
                                            "http://www.juicystudio.com/assistivetest/frameset.asp"

                                           };

        JComboBox urlComboBox = new JComboBox(urlStrings);
        urlComboBox.setEditable(true);
        int result = JOptionPane.showOptionDialog(null, urlComboBox, "Select Url", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (result==JOptionPane.OK_OPTION)
        {
            urlString = (String) urlComboBox.getSelectedItem();
        }

        return urlString;
    }

    /**
     * Builds a multi-line report of the browser's navigation count, flags, ready state, URL,
     * charset and MIME type. The full document content is added only when includeContent is true,
     * and the report is logged as one debug message so its lines stay together.
     */
    private void printWebBrowserState(AnyThreadWebBrowser webBrowser, boolean includeContent)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("=========================\n");
        sb.append("WebBrower State (" + webBrowser + ")\n");
        sb.append("-------------------------\n");
        sb.append("NavigationCount: " + webBrowser.getNavigationCount() + "\n");
        sb.append("Navigating: " + webBrowser.isNavigating() + "\n");
        sb.append("PreventNavigation: " + webBrowser.isPreventNavigation() + "\n");
        sb.append("Ready: " + webBrowser.getReadyState() + "\n");
        sb.append("URL: " + webBrowser.getUrl() + "\n");
        sb.append("Charset: " + webBrowser.getCharset() + "\n");
        sb.append("MimeType: " + webBrowser.getMimeType() + "\n");
        if (includeContent)
        {
            sb.append("-------------------------\n");
            sb.append("Content: " + webBrowser.getDocumentContent() + "\n");
            sb.append("-------------------------\n");
        }
        sb.append("=========================\n");
        s_logger.debug(sb.toString());
    }

}
