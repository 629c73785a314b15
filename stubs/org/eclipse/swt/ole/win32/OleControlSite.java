/*
 * Stand-in for SWT's Windows-only OleControlSite holding Internet Explorer's WebBrowser control
 * (ProgID "Shell.Explorer"), so that the project runs on Linux. The control's work is handed on
 * to SWT's own Browser (WebKitGTK), which fills the site: its automation answers Navigate,
 * GoBack, GoForward, Stop, ExecWB (print: a plain printer stand-in that writes the document's
 * text to standard output), Document, ReadyState and LocationURL, and SWT's events reach the OLE
 * listeners with Internet Explorer's ids and argument order. ReadyState is 4 whenever no
 * top-level load is in progress.
 *
 * Download control (DISPID_AMBIENT_DLCONTROL): the flags are kept and DLCTL_PRAGMA_NO_CACHE is
 * honoured (Navigate's requests carry "Pragma: no-cache"). DLCTL_NO_SCRIPTS is not: SWT evaluates
 * no script on a page loaded with scripts off, and the document objects (ScriptDispatch) are
 * reached through script.
 *
 * A navigation that a page starts itself (a link, a form) reaches BeforeNavigate2 without its
 * post data and headers: SWT does not tell them. Not SWT's or Microsoft's code.
 */
package org.eclipse.swt.ole.win32;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class OleControlSite extends Composite {
    private static final int DISPID_AMBIENT_DLCONTROL = -5512;
    private static final int DLCTL_PRAGMA_NO_CACHE = 0x4000;
    private static final int NAV_NO_READ_FROM_CACHE = 0x4;
    private static final int OLECMDID_PRINT = 6;

    private static final int DISPID_DOWNLOADCOMPLETE = 104;
    private static final int DISPID_PROGRESSCHANGE = 108;
    private static final int DISPID_BEFORENAVIGATE2 = 250;
    private static final int DISPID_NEWWINDOW2 = 251;
    private static final int DISPID_NAVIGATECOMPLETE2 = 252;
    private static final int DISPID_DOCUMENTCOMPLETE = 259;

    private static final int READYSTATE_LOADING = 1;
    private static final int READYSTATE_INTERACTIVE = 3;
    private static final int READYSTATE_COMPLETE = 4;

    /** Sites made so far: tells a site made inside a NewWindow2 listener from an older one. */
    private static int s_siteCount;

    private final int m_serial;
    private final Browser m_browser;
    private final WebBrowser m_control;
    private final Map<Integer, List<OleListener>> m_listeners = new HashMap<>();
    private int m_downloadFlags;
    private int m_readyState = READYSTATE_COMPLETE;
    private boolean m_navigated;
    /** PostData and Headers of the Navigate (GoBack, GoForward) whose load comes next, else null. */
    private Variant[] m_navigateArguments;
    /** True when that load's BeforeNavigate2 was fired already: a POST's. */
    private boolean m_beforeNavigateFired;

    public OleControlSite(Composite parent, int style, String progId) {
        super(parent, style);
        if (!"Shell.Explorer".equals(progId)) {
            throw new SWTException("Unknown ProgID: " + progId);
        }
        setLayout(new FillLayout());
        m_serial = ++s_siteCount;
        m_browser = new Browser(this, SWT.NONE);
        m_control = new WebBrowser();
        m_browser.addLocationListener(new LocationListener() {
            public void changing(LocationEvent event) {
                Variant[] navigateArguments = m_navigateArguments;
                boolean beforeNavigateFired = m_beforeNavigateFired;
                m_navigateArguments = null;
                m_beforeNavigateFired = false;
                m_navigated = true;
                if (!beforeNavigateFired) {
                    event.doit = navigateArguments == null ? beforeNavigate(event.location, new Variant(), new Variant(), false)
                            : beforeNavigate(event.location, navigateArguments[0], navigateArguments[1], true);
                }
            }

            public void changed(LocationEvent event) {
                // A failed load's error page commits after the load ended: no load of its own.
                if (event.top && m_readyState != READYSTATE_COMPLETE) {
                    m_readyState = READYSTATE_INTERACTIVE;
                    fire(DISPID_NAVIGATECOMPLETE2, new Variant[] { new Variant(m_control), new Variant(event.location) });
                }
            }
        });
        m_browser.addProgressListener(new ProgressListener() {
            public void changed(ProgressEvent event) {
                // Only the main frame's loads report progress; a top-level load starts with it.
                if (event.current < event.total && m_readyState == READYSTATE_COMPLETE) {
                    m_readyState = READYSTATE_LOADING;
                }
                fire(DISPID_PROGRESSCHANGE, new Variant[] { new Variant(event.current), new Variant(event.total) });
            }

            public void completed(ProgressEvent event) {
                // None for a stopped load, nor for the error page that a failed load shows.
                if (m_readyState != READYSTATE_COMPLETE) {
                    m_readyState = READYSTATE_COMPLETE;
                    fire(DISPID_DOWNLOADCOMPLETE, new Variant[0]);
                    fire(DISPID_DOCUMENTCOMPLETE, new Variant[] { new Variant(m_control), new Variant(m_browser.getUrl()) });
                }
            }
        });
        m_browser.addOpenWindowListener(new OpenWindowListener() {
            public void open(WindowEvent event) {
                newWindow(event);
            }
        });
        addDisposeListener(e -> m_control.unregister());
    }

    IDispatch getControl() {
        return m_control;
    }

    /**
     * Fires BeforeNavigate2.
     *
     * @param topLevel whether the navigation is known to load the top-level document
     * @return false when a listener cancelled the navigation
     */
    private boolean beforeNavigate(String url, Variant postData, Variant headers, boolean topLevel) {
        Variant cancel = Variant.newCancel();
        try {
            fire(DISPID_BEFORENAVIGATE2, new Variant[] { new Variant(m_control), new Variant(url), new Variant(0), new Variant(),
                    postData, headers, cancel });
        } finally {
            if (topLevel) {
                m_readyState = cancel.getBoolean() ? READYSTATE_COMPLETE : READYSTATE_LOADING;
            }
        }
        return !cancel.getBoolean();
    }

    private void newWindow(WindowEvent event) {
        int sitesBefore = s_siteCount;
        Variant ppDisp = Variant.newDispatchOut();
        Variant cancel = Variant.newCancel();
        fire(DISPID_NEWWINDOW2, new Variant[] { ppDisp, cancel });
        IDispatch target = ppDisp.getDispatch();
        if (!cancel.getBoolean() && target instanceof WebBrowser) {
            OleControlSite site = ((WebBrowser) target).getSite();
            // WebKitGTK aborts the process when handed an older view: only a control made in the
            // listener and not navigated yet takes the window, else the popup is blocked.
            if (site.m_serial > sitesBefore && !site.m_navigated && !site.isDisposed()) {
                event.browser = site.m_browser;
            }
        }
    }

    private void fire(int type, Variant[] arguments) {
        List<OleListener> listeners = m_listeners.get(type);
        if (listeners == null) return;
        OleEvent event = new OleEvent();
        event.type = type;
        event.arguments = arguments;
        for (OleListener listener : new ArrayList<>(listeners)) {
            listener.handleEvent(event);
        }
    }

    public void addEventListener(int eventID, OleListener listener) {
        m_listeners.computeIfAbsent(eventID, id -> new ArrayList<>()).add(listener);
    }

    /** Safe on a disposed site. */
    public void removeEventListener(int eventID, OleListener listener) {
        List<OleListener> listeners = m_listeners.get(eventID);
        if (listeners != null) listeners.remove(listener);
    }

    /**
     * Any other ambient property is dropped and gives false here; SWT's OleControlSite keeps it
     * and returns true.
     */
    public boolean setSiteProperty(int dispId, Variant value) {
        if (dispId != DISPID_AMBIENT_DLCONTROL) return false;
        m_downloadFlags = value.getInt();
        return true;
    }

    /** The WebBrowser control's automation object. */
    private class WebBrowser extends IDispatch {
        WebBrowser() {
            super(newAddress());
            register();
        }

        OleControlSite getSite() {
            return OleControlSite.this;
        }

        public Variant getProperty(String name) {
            switch (name) {
            case "Document":
                return ScriptDispatch.evaluate(m_browser, "document");
            case "ReadyState":
                return new Variant(m_readyState);
            case "LocationURL":
                return new Variant(m_browser.getUrl());
            // Other properties of the control, such as Busy or LocationName, give null here.
            default:
                return null;
            }
        }

        public Variant invoke(String name, Variant[] args) {
            boolean done;
            switch (name) {
            case "Navigate":
                // The target frame in args[2] is ignored, and all five arguments must be given,
                // where the control takes the last four as optional.
                done = navigate(args[0].getString(), args[1].getInt(), args[3], args[4]);
                break;
            case "GoBack":
            case "GoForward":
                m_navigateArguments = new Variant[] { new Variant(), new Variant() };
                done = name.equals("GoBack") ? m_browser.back() : m_browser.forward();
                if (!done) m_navigateArguments = null;
                break;
            case "Stop":
                m_browser.stop();
                m_readyState = READYSTATE_COMPLETE;
                done = true;
                break;
            case "ExecWB":
                // Only printing is done; any other ExecWB command fails with null, where the
                // control carries out commands such as refresh.
                done = args[0].getInt() == OLECMDID_PRINT && print();
                break;
            // Other methods of the control, such as Refresh, fail with null here.
            default:
                return null;
            }
            return done ? new Variant() : null;
        }
    }

    private boolean navigate(String url, int flags, Variant postData, Variant headers) {
        List<String> headerLines = new ArrayList<>();
        if (headers.getString() != null) {
            for (String line : headers.getString().split("\r\n")) {
                if (!line.isEmpty()) headerLines.add(line);
            }
        }
        if ((m_downloadFlags & DLCTL_PRAGMA_NO_CACHE) != 0 || (flags & NAV_NO_READ_FROM_CACHE) != 0) {
            headerLines.add("Pragma: no-cache");
        }
        byte[] body = postData.getByteArray();
        if (body != null) {
            // SWT sends a POST from a thread of its own before WebKit asks about the load, so its
            // BeforeNavigate2 comes here, first; cancelled, nothing is sent.
            if (!beforeNavigate(url, postData, headers, true)) return true;
            m_beforeNavigateFired = true;
        }
        m_navigateArguments = new Variant[] { postData, headers };
        boolean started = m_browser.setUrl(url, body == null ? null : new String(body, StandardCharsets.UTF_8),
                headerLines.toArray(new String[0]));
        if (!started) {
            m_navigateArguments = null;
            m_beforeNavigateFired = false;
        }
        return started;
    }

    /** The printer stand-in: the document's text goes to standard output. */
    private boolean print() {
        Object text = m_browser.evaluate("return document.documentElement ? document.documentElement.innerText : '';");
        System.out.println(text);
        return text != null;
    }
}
