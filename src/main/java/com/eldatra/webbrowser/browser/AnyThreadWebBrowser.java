/*
 * Wraps a native browser widget so that any thread can drive it. Each public call runs directly
 * when made on the widget's display thread; otherwise it is handed to that thread with syncExec
 * and blocks until it finishes. When no parent is given, a shared window is started lazily on its
 * own event-loop thread and each browser becomes a tab in it, with a static instance count kept in
 * step by init and a dispose listener. Navigation calls from other threads are wrapped in a
 * per-browser BrowserLock and, when the options ask, a synchronizer that waits for document
 * completion before returning. Construction must finish before any other method is used, because
 * the widget, lock and synchronizer are assigned inside the constructor's syncExec.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.gui.mvc.ExceptionHandler;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Threads;
import com.eldatra.common.util.javax.Throwables;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.other.org.eclipse.swt.browser.Browser;
import com.eldatra.other.org.eclipse.swt.browser.LocationEvent;
import com.eldatra.other.org.eclipse.swt.browser.LocationListener;
import com.eldatra.other.org.eclipse.swt.browser.OpenWindowListener;
import com.eldatra.other.org.eclipse.swt.browser.ProgressListener;
import com.eldatra.other.org.eclipse.swt.browser.PropertyChangeListener;
import com.eldatra.webbrowser.win32.ExplorerConstants;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The BrowserControl class is best used on a single thread (the same one used
 * to create the Display) in the same Shell.<br>
 * <p/>
 * This class makes it easier to use the Browser widget from other threads.<br>
 * <p/>
 * When no parent is given, browsers are placed as tabs in a shared Shell whose
 * event loop runs on its own thread.
 * </p>
 */
// FIXME FUTURE Consider a "headless" non-user displayed instance.  Consider using Gecko
public class AnyThreadWebBrowser {
    /**
     * Flag values that setDownloadBehavior hands to the widget's ambient download-control site
     * property; this class gives them no meaning beyond passing the chosen int on unchanged.
     */
    public static final int DOWNLOAD_BEHAVIOR_DEFAULT = 0x60005f00;
    public static final int DOWNLOAD_BEHAVIOR_HTML_ONLY = 0x60005f80;
    public static final int DOWNLOAD_BEHAVIOR_HTML_PLUS_IMAGES_VIDEOS_SOUNDS = 0x60005ff0;

    /**
     * Alias: choosing this gives exactly the same int as DOWNLOAD_BEHAVIOR_DEFAULT, so once set
     * the two choices can't be told apart.
     */
    public static final int DOWNLOAD_BEHAVIOR_HTML_PLUS_SCRIPTS = DOWNLOAD_BEHAVIOR_DEFAULT;
    public static final int DOWNLOAD_BEHAVIOR_HTML_PLUS_IMAGES_VIDEOS_SOUNDS_SCRIPTS = 0x60005f70;
    public static final int DOWNLOAD_BEHAVIOR_EVERYTHING = 0x70;

    /**
     * Key read by setDefaultDownloadBehavior through Fetch.getFetchProperty; a non-blank value
     * replaces getDefaultDownloadFlags and is parsed as a decimal int.
     */
    public static final String DOWNLOAD_BEHAVIOR_PROPERTY = "webbrowser.browsercontrol.downloadflags";

    /**
     * Marker type for the kinds of navigation. navigate_SwtThread picks the action by comparing
     * references with the constants below, so the label string takes no part in dispatch, and a
     * new kind needs both a constant and a branch there.
     */
    private static class NavigationMethod {
        private String m_method;

        private NavigationMethod(String method) {
            m_method = method;
        }
    }

    /**
     * Default navigation method
     */
    private static final NavigationMethod NAVIGATE_TO_URL = new NavigationMethod("NavigateToUrl");
    private static final NavigationMethod NAVIGATE_TO_TEXT = new NavigationMethod("NavigateToText");
    private static final NavigationMethod NAVIGATE_BY_CLICKING_ANCHOR = new NavigationMethod("NavigateByClickingAnchor");
    private static final NavigationMethod NAVIGATE_BY_CLICKING_ELEMENT = new NavigationMethod("NavigateByClickingElement");
    private static final NavigationMethod NAVIGATE_BY_SUBMITTING_FORM = new NavigationMethod("NavigateBySubmittingForm");
    private static final NavigationMethod NAVIGATE_BY_MOUSING_OVER = new NavigationMethod("NavigateByMousingOver");
    private static final NavigationMethod NAVIGATE_BACK = new NavigationMethod("NavigateBack");
    private static final NavigationMethod NAVIGATE_FORWARD = new NavigationMethod("NavigateForward");
    private static final NavigationMethod NAVIGATE_DO_NOTHING = new NavigationMethod("NavigateDoNothing");

    public static Logger s_logger = Logger.getLogger(AnyThreadWebBrowser.class);

    /**
     * Created lazily by getThread. Every thread it makes joins this group, whose uncaughtException
     * override sends failures to handleException.
     */
    public static ThreadGroup s_threadGroup;

    /**
     * Shared-window state, assigned together by the event thread in createSharedDisplay before it
     * releases its latch; display, shell and tab folder are cleared again when that window's loop
     * ends.
     */
    public static Display s_sharedDisplay;
    public static Shell s_sharedShell;
    public static TabFolder s_sharedTabFolder;
    /**
     * Number of live browsers in the shared tab folder. init raises it before the widget is built
     * and the dispose listener lowers it, and both happen only for browsers created without a
     * parent.
     */
    public static int s_sharedBrowserInstanceCount;
    /**
     * Each shared-tab browser is added here in init and removed by its dispose listener.
     */
    public static BrowserEventComposite s_sharedBrowserEventComposite;

    /**
     * navigate uses this instance whenever a caller passes null options.
     */
    public static NavigationOptions getDefaultNavigationOptions() {
        return s_defaultNavigationOptions;
    }

    public static Thread getThread(Runnable runnable) {
        return getThread(runnable, null);
    }

    /**
     * The group is built on first use and reused for every later thread; a null name uses the
     * Thread constructor without a name, so the JVM assigns its default one.
     */
    public static Thread getThread(Runnable runnable, String name) {
        if (s_threadGroup == null) {
            s_threadGroup = new ThreadGroup("AnyThreadWebBrowser-ThreadGroup") {
                public void uncaughtException(Thread t, Throwable e) {
                    AnyThreadWebBrowser.handleException(e);
                }
            };
        }

        Thread thread;

        if (name == null) {
            thread = new Thread(s_threadGroup, runnable);
        } else {
            thread = new Thread(s_threadGroup, runnable, name);
        }

        return thread;
    }

    /**
     * Although it is declared after the static methods, it is still initialised during class
     * loading, before any instance or navigate call can read it.
     */
    private static NavigationOptions s_defaultNavigationOptions = NavigationOptions.newNavigationOptions(false, null);

    /**
     * All three are assigned inside init's syncExec, so they are set once the constructor returns,
     * and nothing here reassigns them afterwards.
     */
    private Browser m_browserControl;
    private BrowserLock m_browserLock;

    private MicrosoftWebBrowserControlSynchronizer m_browserControlSynchronizer;

    /**
     * No parent: the browser becomes a tab in the shared window, and the first such call starts
     * that window and its thread.
     */
    public static AnyThreadWebBrowser newAnyThreadWebBrowser() {
        return new AnyThreadWebBrowser(null, SWT.NONE);
    }

    /**
     * With a parent, that parent's display thread must be running an event loop (or be the calling
     * thread), because init waits in syncExec for it.
     */
    public static AnyThreadWebBrowser newAnyThreadWebBrowser(Composite parent, int style) {
        return new AnyThreadWebBrowser(parent, style);
    }

    /**
     * Warning this constructor is synchronized with the SWT event queue
     */
    private AnyThreadWebBrowser(final Composite composite, final int style) {
        init(composite, style);
    }

    /**
     * Picks the parent (the shared tab folder, counting the new instance first), then builds
     * widget, lock and synchronizer on the display thread, and for shared tabs also wires up the
     * tab item and its cleanup.
     */
    private void init(final Composite composite, final int style) {
        final boolean useSharedShell = (composite == null);
        final Composite parent;

        if (useSharedShell) {
            // Counted before the widget exists, so the tab title built on the display thread
            // includes this browser; for example, with no shared browser alive and no other
            // construction under way, the count becomes 1 and the tab reads "Browser 1".
            incrementSharedBrowserInstanceCount();
            parent = getSharedTabFolder();
        } else {
            parent = composite;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                // The widget must be assigned before setDefaultDownloadBehavior, which finds the
                // display thread through getBrowserControl; since this runs on that thread, the
                // flags are applied inline rather than through a nested syncExec.
                m_browserControl = new Browser(parent, style);
                setDefaultDownloadBehavior(); // FIXME - Consider if this default method needs to be called in subclasses

                m_browserLock = new BrowserLock();
                // The synchronizer receives this wrapper, not the widget; navigate uses it only
                // when the options ask to wait for document completion.
                m_browserControlSynchronizer = new MicrosoftWebBrowserControlSynchronizer(AnyThreadWebBrowser.this);

                if (useSharedShell) {
                    // Shared-tab wiring: the tab item hosting the widget, a one-time resize on
                    // paint and a dispose listener that undoes the wiring.
                    final TabItem item = new TabItem((TabFolder) parent, SWT.NONE);
                    String tabTitle = "Browser " + getSharedBrowserInstanceCount();

                    item.setText(tabTitle);
                    item.setControl(m_browserControl);

                    // On GTK a new tab's client area is laid out only after this runnable, so the
                    // browser is sized to it when the folder is next painted.
                    parent.addListener(SWT.Paint, new Listener() {
                        public void handleEvent(Event event) {
                            // The listener removes itself on the first call, so later paints don't
                            // reset the bounds; the disposed check covers a browser closed before
                            // the folder was painted.
                            parent.removeListener(SWT.Paint, this);
                            if (!m_browserControl.isDisposed()) {
                                m_browserControl.setBounds(((TabFolder) parent).getClientArea());
                            }
                        }
                    });

                    // Runs on the display thread whenever the widget is disposed, whether through
                    // dispose() or because the shared shell closed. It releases the synchronizer,
                    // drops the tab, lowers the shared count and detaches the browser from the
                    // event composite, which keeps count and tabs in step.
                    DisposeListener disposeListener = new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                            MicrosoftWebBrowserControlSynchronizer synchronizer = getBrowserControlSynchronizer();

                            if (synchronizer != null) {
                                synchronizer.dispose();
                            }

                            item.dispose();
                            decrementSharedBrowserInstanceCount();
                            s_sharedBrowserEventComposite.removeBrowser(m_browserControl);
                        }
                    };

                    LocationListener locationListener = new LocationListener() {
                        public void changing(LocationEvent event) {
                        }

                        public void changed(LocationEvent event) {
                        }
                    };

                    m_browserControl.addDisposeListener(disposeListener);
                    m_browserControl.addLocationListener(locationListener);
                    // Registered after the dispose listener, so every browser added to the event
                    // composite already has the listener that will remove it.
                    s_sharedBrowserEventComposite.addBrowser(m_browserControl);
                }
            }
        };

        // Blocks until SWT-Event thread has performed action
        parent.getDisplay().syncExec(runnable);
    }

    public String toString() {
        // Built from the identity hash rather than browser state, so it never needs a trip to the
        // display thread.
        return String.valueOf(System.identityHashCode(this));
    }

    //
    // Accessors / Attributes
    //

    public Browser getBrowserControl() {
        return m_browserControl;
    }

    /**
     * Every marshalled call below goes through this display; for shared-tab browsers it is the
     * display created on the shared event thread.
     */
    public Display getBrowserControlDisplay() {
        return getBrowserControl().getDisplay();
    }

    private BrowserLock getBrowserLock() {
        return m_browserLock;
    }

    private MicrosoftWebBrowserControlSynchronizer getBrowserControlSynchronizer() {
        return m_browserControlSynchronizer;
    }

    /**
     * These accessors and waits delegate to the BrowserLock, which is built without any reference
     * to the widget, so they run on the calling thread with no display-thread hop.
     */
    public boolean isPreventNavigation() {
        return getBrowserLock().isPreventNavigation();
    }

    public void setPreventNavigation(boolean prevent) {
        getBrowserLock().setPreventNavigation(prevent);
    }

    /**
     * Navigations started on the display thread bypass the lock entirely, so they are not
     * reflected in this count or in the states below.
     */
    public int getNavigationCount() {
        return getBrowserLock().getNavigationCount();
    }

    public boolean isNavigating() {
        return getBrowserLock().isNavigating();
    }

    public boolean isNotNavigating() {
        return getBrowserLock().isNotNavigating();
    }

    public boolean isNotNavigatingAndIsPreventNavigation() {
        return getBrowserLock().isNotNavigatingAndIsPreventNavigation();
    }

    public boolean isNotNavigatingAndIsAllowNavigation() {
        return getBrowserLock().isNotNavigatingAndIsAllowNavigation();
    }

    /**
     * Blocks the calling thread until the lock reports the count; only off-thread calls to
     * navigate change it.
     */
    public void waitUntilNavigationCountReaches(int expectedCount) {
        getBrowserLock().waitUntilNavigationCountReaches(expectedCount);
    }

    public void waitUntilNotNavigating() {
        getBrowserLock().waitUntilNotNavigating();
    }

    public void waitUntilNotNavigatingAndIsPreventNavigation() {
        getBrowserLock().waitUntilNotNavigatingAndIsPreventNavigation();
    }

    public void waitUntilNotNavigatingAndIsAllowNavigation() {
        getBrowserLock().waitUntilNotNavigatingAndIsAllowNavigation();
    }

    //
    // Shared Instances Code
    //

    public static int getSharedBrowserInstanceCount() {
        return s_sharedBrowserInstanceCount;
    }

    /**
     * Class-level synchronized, which is the same monitor createSharedDisplay holds while it waits
     * for the shared thread to come up.
     */
    public static synchronized void incrementSharedBrowserInstanceCount() {
        s_sharedBrowserInstanceCount++;
    }

    public static synchronized void decrementSharedBrowserInstanceCount() {
        s_sharedBrowserInstanceCount--;
    }

    /**
     * Starts the shared window on first use, and again after a previous shared shell has closed,
     * because that loop clears the field on exit.
     */
    public static Display getSharedDisplay() {
        if (s_sharedDisplay == null) {
            createSharedDisplay();
        }

        return s_sharedDisplay;
    }

    /**
     * Reports whether a shared display exists right now, without starting one.
     */
    public static boolean hadSharedDisplay() {
        return s_sharedDisplay != null;
    }

    /**
     * Warning this method is synchronized!
     */
    // FIXME Consider how memory leak problems go away
    private static synchronized void createSharedDisplay() {
        // A caller that waited here while another created it finds it made.
        if (s_sharedDisplay != null) {
            return;
        }

        // The event thread releases this once the shared fields are assigned; the caller waits on
        // it, so it returns only when a usable tab folder exists.
        final CountDownLatch latch = new CountDownLatch(1);

        Runnable runnable = new Runnable() {
            public void run() {
                // Created on this new thread, which makes that thread the display's UI thread;
                // every later syncExec for a shared-tab browser runs here.
                final Display display = new Display();
                Shell shell = new Shell(display);

                shell.setLayout(new FillLayout());
                // Vertical sash with the event composite on top and the tab folder below; the
                // relative weights 40 and 60 split the height roughly 40% to 60%.
                SashForm sashForm = new SashForm(shell, SWT.VERTICAL);

                final BrowserEventComposite browserEventComposite = new BrowserEventComposite(sashForm, SWT.NONE);
                browserEventComposite.setLayout(new FillLayout());

                TabFolder tabFolder = new TabFolder(sashForm, SWT.NONE);
                tabFolder.setLayout(new FillLayout());

                sashForm.setWeights(new int[] {
                        40, 60
                });

                shell.setLocation(800, 25);
                shell.setSize(500, 700);
                shell.open();

                // Assigned before countDown so the waiting caller finds all four set.
                s_sharedDisplay = display;
                s_sharedShell = shell;
                s_sharedTabFolder = tabFolder;
                s_sharedBrowserEventComposite = browserEventComposite;

                latch.countDown();

                // Event loop for the shared window: dispatch a pending event, or sleep until one
                // arrives, and stop once the shell is disposed.
                while (!s_sharedShell.isDisposed()) {
                    try {
                        if (!s_sharedDisplay.readAndDispatch()) {
                            s_sharedDisplay.sleep();
                        }
                    } catch (RuntimeException e) {
                        // Report and keep the event loop running
                        System.err.println(Throwables.getStackTraceAsString(e));
                    }
                }

                if (s_sharedShell != null) {
                    s_sharedShell.dispose();
                }

                // After the loop the display is disposed and the fields cleared, so a later
                // getSharedDisplay or getSharedTabFolder starts a fresh thread and window.
                s_sharedDisplay.dispose();

                s_sharedDisplay = null;
                s_sharedShell = null;
                s_sharedTabFolder = null;
            }
        };

        // Started through getThread, so anything that escapes the loop reaches handleException via
        // the thread group.
        Thread swtEventThread = getThread(runnable, "AnyThreadWebBrowser-SWTEventThread");
        swtEventThread.start();

        try {
            // The wait holds the class monitor, so concurrent callers of createSharedDisplay queue
            // behind it and then take the early return.
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked; the event thread, already started,
            // keeps running regardless.
            throw new FetchRuntimeException(e);
        }
    }

    /**
     * Target of the thread group's uncaughtException, so failures on any thread made by getThread
     * end up here.
     */
    public static void handleException(Throwable e) {
        // FIXME FFFF Send Swt Exceptions to SWT event thread
        ExceptionHandler.handle(e, null);
    }

    /**
     * Checks the tab folder instead of the display, but both are set and cleared together, so
     * either check triggers the same creation.
     */
    public static TabFolder getSharedTabFolder() {
        if (s_sharedTabFolder == null) {
            createSharedDisplay();
        }

        return s_sharedTabFolder;
    }

    //
    // Disposal
    //

    public synchronized void dispose() {
        // The instance lock together with the blocking syncExec means a second caller waits, then
        // sees the widget disposed, so disposal happens once; for a shared-tab browser it fires
        // the dispose listener set in init.
        if (!isDisposed()) {
            Runnable runnable = new Runnable() {
                public void run() {
                    getBrowserControl().dispose();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    public boolean isDisposed() {
        return getBrowserControl().isDisposed();
    }

    //
    // Thread checks and listeners
    //

    public static boolean currentThreadIsSwtEventThread() {
        // True on the UI thread of any Display, not just this browser's;
        // isBrowserControlDisplayThread makes that distinction.
        return Display.findDisplay(Thread.currentThread()) != null;
    }

    /**
     * Versus currentThreadIsSwtEventThread
     * - Is more accurate.
     * - Works on Programs with Multiple Browsers.
     */
    public boolean isBrowserControlDisplayThread() {
        // Compares the current thread with this browser's display thread by identity; every
        // inline-versus-syncExec branch below depends on this answer.
        Thread displayThread = getBrowserControlDisplay().getThread();
        return (displayThread == Thread.currentThread());
    }

    public void addProgressListener(final ProgressListener progressListener) {
        // Pattern used by all the passthroughs below: on the display thread the widget is called
        // inline; elsewhere the call is wrapped in a runnable and syncExec blocks until it
        // finishes, so the listener is registered when this returns. An exception inside the
        // runnable comes out of syncExec as an SWTException.
        if (isBrowserControlDisplayThread()) {
            addProgressListener_SwtThread(progressListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    addProgressListener_SwtThread(progressListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    /**
     * Must run on the display thread; it is reached only from the two branches above.
     */
    private void addProgressListener_SwtThread(ProgressListener progressListener) {
        getBrowserControl().addProgressListener(progressListener);
    }

    /**
     * Same dispatch as addProgressListener; the removal has completed by the time this returns on
     * any thread.
     */
    public void removeProgressListener(final ProgressListener progressListener) {
        if (isBrowserControlDisplayThread()) {
            removeProgressListener_SwtThread(progressListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    removeProgressListener_SwtThread(progressListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void removeProgressListener_SwtThread(ProgressListener progressListener) {
        getBrowserControl().removeProgressListener(progressListener);
    }

    /**
     * Same inline-or-syncExec dispatch as addProgressListener; the call returns only after the
     * widget has registered the listener.
     */
    public void addLocationListener(final LocationListener locationListener) {
        if (isBrowserControlDisplayThread()) {
            addLocationListener_SwtThread(locationListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    addLocationListener_SwtThread(locationListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void addLocationListener_SwtThread(LocationListener locationListener) {
        getBrowserControl().addLocationListener(locationListener);
    }

    public void removeLocationListener(final LocationListener locationListener) {
        if (isBrowserControlDisplayThread()) {
            removeLocationListener_SwtThread(locationListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    removeLocationListener_SwtThread(locationListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void removeLocationListener_SwtThread(LocationListener locationListener) {
        getBrowserControl().removeLocationListener(locationListener);
    }

    /**
     * Same dispatch again; the widget receives the listener itself, not a wrapper, so removal must
     * pass the same instance.
     */
    public void addOpenWindowListener(final OpenWindowListener openWindowListener) {
        if (isBrowserControlDisplayThread()) {
            addOpenWindowListener_SwtThread(openWindowListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    addOpenWindowListener_SwtThread(openWindowListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void addOpenWindowListener_SwtThread(OpenWindowListener openWindowListener) {
        getBrowserControl().addOpenWindowListener(openWindowListener);
    }

    public void removeOpenWindowListener(final OpenWindowListener openWindowListener) {
        if (isBrowserControlDisplayThread()) {
            removeOpenWindowListener_SwtThread(openWindowListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    removeOpenWindowListener_SwtThread(openWindowListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void removeOpenWindowListener_SwtThread(OpenWindowListener openWindowListener) {
        getBrowserControl().removeOpenWindowListener(openWindowListener);
    }

    /**
     * @param propertyName property name (e.g. RegisterAsBrowser)
     */
    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener propertyChangeListener) {
        // Same dispatch; the property name passes through unchanged, so the widget alone decides
        // which names are valid.
        if (isBrowserControlDisplayThread()) {
            addPropertyChangeListener_SwtThread(propertyName, propertyChangeListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    addPropertyChangeListener_SwtThread(propertyName, propertyChangeListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void addPropertyChangeListener_SwtThread(String propertyName, PropertyChangeListener propertyChangeListener) {
        getBrowserControl().addPropertyChangeListener(propertyName, propertyChangeListener);
    }

    /**
     * @param propertyName property name (e.g. RegisterAsBrowser)
     */
    public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener propertyChangeListener) {
        if (isBrowserControlDisplayThread()) {
            removePropertyChangeListener_SwtThread(propertyName, propertyChangeListener);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    removePropertyChangeListener_SwtThread(propertyName, propertyChangeListener);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void removePropertyChangeListener_SwtThread(String propertyName, PropertyChangeListener propertyChangeListener) {
        getBrowserControl().removePropertyChangeListener(propertyName, propertyChangeListener);
    }

    //
    // Other Native SWT Browser Control passthrough methods
    //

    /**
     * @return Use constants from MicrosoftWebBrowserReadyState
     */
    public int getReadyState() {
        int result;

        if (isBrowserControlDisplayThread()) {
            result = getReadyState_SwtThread();
        } else {
            // A one-element array carries the value out of the runnable, because an anonymous
            // class can read only final locals; syncExec returns after the write, so reading it
            // next sees the value.
            final int[] objects = new int[1];

            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getReadyState_SwtThread();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);

            result = objects[0];
        }

        return result;
    }

    private int getReadyState_SwtThread() {
        return getBrowserControl().getReadyState();
    }

    /**
     * @return the URL for the receiver's current HTML document
     */
    public String getUrl() {
        String result;

        if (isBrowserControlDisplayThread()) {
            result = getUrl_SwtThread();
        } else {
            // The holder is an Object array, so the value is cast back to String after syncExec; a
            // null from the widget passes through as null.
            final Object[] objects = new Object[1];

            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getUrl_SwtThread();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);

            result = (String) objects[0];
        }

        return result;
    }

    private String getUrl_SwtThread() {
        return getBrowserControl().getUrl();
    }

    /**
     * @return get the character set of the receiver's current HTML document
     */
    public String getCharset() {
        String result;

        if (isBrowserControlDisplayThread()) {
            result = getCharset_SwtThread();
        } else {
            final Object[] objects = new Object[1];

            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getCharset_SwtThread();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);

            result = (String) objects[0];
        }

        return result;
    }

    private String getCharset_SwtThread() {
        return getBrowserControl().getCharset();
    }

    /**
     * @return get the mime type of the receiver's current HTML document
     */
    public String getMimeType() {
        String result;

        if (isBrowserControlDisplayThread()) {
            result = getMimeType_SwtThread();
        } else {
            final Object[] objects = new Object[1];

            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getMimeType_SwtThread();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);

            result = (String) objects[0];
        }

        return result;
    }

    private String getMimeType_SwtThread() {
        return getBrowserControl().getMimeType();
    }

    /**
     * Answer the document content.
     *
     * @return the content of the currently loaded document.
     */

    public String getDocumentContent() {
        String result;

        if (isBrowserControlDisplayThread()) {
            result = getDocumentContent_SwtThread();
        } else {
            // The content is produced on the display thread and only the resulting reference
            // crosses back to the caller's thread.
            final Object[] objects = new Object[1];

            Runnable runnable = new Runnable() {
                public void run() {
                    objects[0] = getDocumentContent_SwtThread();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);

            result = (String) objects[0];
        }

        return result;
    }

    private String getDocumentContent_SwtThread() {
        return getBrowserControl().getDocumentContent();
    }

    public boolean setUrl(String url) {
        // Always throws, so loading a URL has to go through navigate, where off-thread calls get
        // the lock and optional wait.
        throw new FetchRuntimeException("setUrl(String) is not supported.  Use navigate(String, NavigateOptions) instead.");
    }

    //
    // Navigate
    //
    public boolean navigate(String url, NavigationOptions navigationOptions) {
        // Null post data and headers; null options fall back to getDefaultNavigationOptions inside
        // navigate.
        return navigate(url, null, null, navigationOptions);
    }

    public boolean navigate(String url, String postData, String headerString, NavigationOptions navigationOptions) {
        // Each public variant fills only the arguments its kind uses and passes null for the rest;
        // the constant selects the branch in navigate_SwtThread.
        return navigate(AnyThreadWebBrowser.NAVIGATE_TO_URL, url, postData, headerString, null, null, null, null, null, null, null, navigationOptions);
    }

    public boolean navigateByClickingAnchor(AnchorIdentifier anchorIdentifier, NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_BY_CLICKING_ANCHOR, null, null, null, null, anchorIdentifier, null, null, null, null, null, navigationOptions);
    }

    public boolean navigateByClickingElement(ElementIdentifier elementIdentifier, NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_BY_CLICKING_ELEMENT, null, null, null, null, null, elementIdentifier, null, null, null, null, navigationOptions);
    }

    public boolean navigateBySubmitttingForm(FormIdentifier formIdentifier, NavigationOptions navigationOptions) {
        // No SubmitButtonIdentifier
        return navigateBySubmitttingForm(formIdentifier, null, navigationOptions);
    }

    /**
     * A null submit button identifier is passed straight through to the widget.
     */
    public boolean navigateBySubmitttingForm(FormIdentifier formIdentifier, InputIdentifier submitButtonIdentifier, NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_BY_SUBMITTING_FORM, null, null, null, null, null, null, formIdentifier, submitButtonIdentifier, null, null, navigationOptions);
    }

    public boolean navigateByMousingOver(ElementIdentifier mouseOverIdentifier, NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_BY_MOUSING_OVER, null, null, null, null, null, null, null, null, null, mouseOverIdentifier, navigationOptions);
    }

    public boolean navigateText(String text, NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_TO_TEXT, null, null, null, text, null, null, null, null, null, null, navigationOptions);
    }

    public boolean navigateBack(NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_BACK, null, null, null, null, null, null, null, null, null, null, navigationOptions);
    }

    public boolean navigateForward(NavigationOptions navigationOptions) {
        return navigate(AnyThreadWebBrowser.NAVIGATE_FORWARD, null, null, null, null, null, null, null, null, null, null, navigationOptions);
    }

    public boolean navigateDoNothing(NavigationOptions navigationOptions) {
        // Runs the full off-thread sequence with no browser action, so option-driven waits and
        // sleeps still happen; the result is always false, since the branch leaves it false and
        // the later AND can't raise it.
        return navigate(AnyThreadWebBrowser.NAVIGATE_DO_NOTHING, null, null, null, null, null, null, null, null, null, null, navigationOptions);
    }

    private boolean navigate(final NavigationMethod navigationMethod, final String url, final String postData, final String headerString, final String text, final AnchorIdentifier anchorIdentifier, final ElementIdentifier clickOnElementIdentifier, final FormIdentifier formIdentifier, final InputIdentifier submitButtonIdentifier, final Map inputMap, final ElementIdentifier mouseOverIdentifier, final NavigationOptions navigationOptionsIn) {
        // The result is the widget's own boolean, narrowed by the synchronizer's verdict when
        // waiting; for example, the widget returns true, the synchronizer reports failure, and
        // objects[0] becomes true && false = false.
        boolean result = false;

        final NavigationOptions navigationOptions;

        // Null options fall back to the one shared default instance, so every such call shares it.
        if (navigationOptionsIn == null) {
            navigationOptions = getDefaultNavigationOptions();
        } else {
            navigationOptions = navigationOptionsIn;
        }

        // Are we currently using this browser's SWT thread?
        if (isBrowserControlDisplayThread()) {
            // On the display thread there is no lock, no monitoring and no sleep: the result is
            // the widget's immediate answer, and the page may still be loading.
            result = navigate_SwtThread(navigationMethod, url, postData, headerString, text, anchorIdentifier, clickOnElementIdentifier, formIdentifier, submitButtonIdentifier, inputMap, mouseOverIdentifier, navigationOptions);
        } else {
            final boolean[] objects = new boolean[1];

            BrowserLock browserLock = getBrowserLock();
            final MicrosoftWebBrowserControlSynchronizer synchronizer = getBrowserControlSynchronizer();

            // Taken before monitoring starts and released in the finally, so it is held across
            // action, wait and sleep even when one of them throws.
            browserLock.lockForNavigation(navigationOptions);

            try {
                if (navigationOptions.shouldWaitForDocumentCompleteEvent) {
                    // Monitoring begins before the action runs, so events raised while the action
                    // is under way are already watched.
                    synchronizer.startMonitoringBrowserNavigation(navigationOptions);
                }

                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            objects[0] = navigate_SwtThread(navigationMethod, url, postData, headerString, text, anchorIdentifier, clickOnElementIdentifier, formIdentifier, submitButtonIdentifier, inputMap, mouseOverIdentifier, navigationOptions);
                        }

                        // If navigation fails to happen, cancel being a waiting - lest waiting get stuck in loop
                        catch (RuntimeException e) {
                            synchronizer.cancelMonitoringBrowserNavigation(navigationOptions);
                            // Rethrown so syncExec reports it to this thread; the finally below
                            // still unlocks.
                            throw e;
                        }

                        // FIXME Consider Reusing Event Listeners between Thread.  Concerned that listener is just a pointer to our code.  This may cause a memory leak since we are the shell
                    }
                };

                // Action 1 - Initiate type action on SWT thread
                getBrowserControlDisplay().syncExec(runnable);

                // Action 2 - Wait for events associated with action 1
                if (navigationOptions.shouldWaitForDocumentCompleteEvent) {
                    // This wait happens outside syncExec, so the display thread stays free to
                    // dispatch events while this thread blocks.
                    synchronizer.waitUntilNavigationComplete();
                    objects[0] = objects[0] && synchronizer.isNavigationSuccessful();
                }

                // Action 3 - Finalize events due to waiting on events from action 2
                if (navigationOptions.waitTime > 0L) {
                    // Extra pause after completion; waitTime goes unchanged to Threads.sleep, and
                    // zero or a negative value skips it.
                    Threads.sleep(navigationOptions.waitTime);
                }

                // This is read only after syncExec has returned, so the runnable has already set
                // it; a navigation that failed or timed out gives false.
                result = objects[0];
            } finally {
                // Unlocks with the same options it locked with, pairing with lockForNavigation.
                browserLock.unlockForNavigation(navigationOptions);
            }
        }

        return result;
    }

    private boolean navigate_SwtThread(final NavigationMethod navigationMethod, final String url, final String postData, final String headerString, final String text, final AnchorIdentifier anchorIdentifier, final ElementIdentifier elementIdentifier, final FormIdentifier formIdentifier, final InputIdentifier submitButtonIdentifier, final Map inputMap, final ElementIdentifier mouseOverIdentifier, final NavigationOptions navigationOptions) {
        // Runs only on the display thread; the result stays false for any kind whose branch
        // doesn't set it.
        boolean result = false;

        Browser browserControl = getBrowserControl();

        // Dispatch by reference identity against the constants; any other instance throws
        // FetchRuntimeException.
        if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_TO_URL) {
            result = browserControl.navigate(url, postData, headerString, false);
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_TO_TEXT) {
            result = browserControl.setText(text);
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_BY_CLICKING_ANCHOR) {
            result = browserControl.navigateByClickingAnchor(anchorIdentifier);
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_BY_CLICKING_ELEMENT) {
            result = browserControl.navigateByClickingElement(elementIdentifier);
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_BY_SUBMITTING_FORM) {
            result = browserControl.navigateBySubmittingForm(formIdentifier, submitButtonIdentifier);
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_BY_MOUSING_OVER) {
            Informant.notYetImplemented();
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_BACK) {
            result = browserControl.back();
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_FORWARD) {
            result = browserControl.forward();
        } else if (navigationMethod == AnyThreadWebBrowser.NAVIGATE_DO_NOTHING) {
            // NoOp: returns false but still goes through the lock and wait steps in navigate.
        } else {
            throw new FetchRuntimeException("Unknown navigationMethod: '" + navigationMethod + "'.");
        }

        return result;
    }

    public void stop() {
        // Takes no navigation lock, so it can run while another thread waits inside navigate,
        // since that wait leaves the display thread free.
        if (isBrowserControlDisplayThread()) {
            stop_SwtThread();
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    stop_SwtThread();
                }
            };

            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void stop_SwtThread() {
        getBrowserControl().stop();
    }

    /**
     * No lock or wait: the values are applied to the current page only, and the map is passed to
     * the widget as given.
     */
    public void setFormInputValues(final FormIdentifier formIdentifier, final Map inputMap) {
        if (isBrowserControlDisplayThread()) {
            setFormInputValues_SwtThread(formIdentifier, inputMap);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    setFormInputValues_SwtThread(formIdentifier, inputMap);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void setFormInputValues_SwtThread(FormIdentifier formIdentifier, Map inputMap) {
        getBrowserControl().setFormInputValues(formIdentifier, inputMap);
    }

    /**
     * Fallback used when the download property is absent or blank.
     */
    public static int getDefaultDownloadFlags() {
        return DOWNLOAD_BEHAVIOR_DEFAULT;
    }

    public void setDefaultDownloadBehavior() {
        int downloadBehavior = getDefaultDownloadFlags();
        // The property is read on every call, so a changed value applies to browsers created
        // afterwards or to a later direct call.
        String downloadBehaviorString = Fetch.getFetchProperty(DOWNLOAD_BEHAVIOR_PROPERTY);

        if (downloadBehaviorString != null && !downloadBehaviorString.trim().equals("")) {
            // Decimal parse only: a value such as "0x70", or one with surrounding spaces, throws
            // NumberFormatException, because trim is used only for the blank test; when called
            // from init, that exception escapes the constructor's syncExec.
            downloadBehavior = Integer.parseInt(downloadBehaviorString);
        }

        setDownloadBehavior(downloadBehavior);
    }

    public void setDownloadBehavior(final int downloadFlags) {
        if (isBrowserControlDisplayThread()) {
            setDownloadBehavior_SwtThread(downloadFlags);
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    setDownloadBehavior_SwtThread(downloadFlags);
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void setDownloadBehavior_SwtThread(int downloadFlags) {
        // The flags reach the widget as a site property wrapped in an OLE Variant.
        getBrowserControl().setSiteProperty(ExplorerConstants.DISPID_AMBIENT_DLCONTROL, new Variant(downloadFlags));
    }

    public void print() {
        // Same dispatch; returns once the widget's print call has returned on the display thread.
        if (isBrowserControlDisplayThread()) {
            print_SwtThread();
        } else {
            Runnable runnable = new Runnable() {
                public void run() {
                    print_SwtThread();
                }
            };

            // Blocks until SWT-Event thread has performed action
            getBrowserControlDisplay().syncExec(runnable);
        }
    }

    private void print_SwtThread() {
        getBrowserControl().print();
    }
}
