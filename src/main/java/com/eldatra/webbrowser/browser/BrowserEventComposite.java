/*
 * Shows browser events in a three-column SWT table of event name, URL and details. addBrowser
 * attaches a listener built by newBrowserEventListener to a Browser and records it in a map, so
 * removeBrowser can later detach that same listener. Each event the listener receives is first
 * filtered by shouldLogEvent. An event that passes gets a new table row, whose URL comes from
 * getUrl and whose details come from getDetails; both read positional OLE event arguments chosen
 * by event type.
 */
package com.eldatra.webbrowser.browser;

import com.eldatra.other.org.eclipse.swt.browser.Browser;
import com.eldatra.other.swt.ole.SafeArrayUtils;
import com.eldatra.webbrowser.win32.ExplorerConstants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Displays events firing in the browser.
 */
public class BrowserEventComposite extends Composite
{
    /**
     * Rows are appended by the event listener, one per logged event.
     */
    private Table m_table;
    /**
     * Maps each Browser to the listener attached for it, so removal detaches the same object; a
     * second addBrowser for one browser overwrites its entry, and removeBrowser then detaches only
     * the newest listener.
     */
    private Map m_browserToListenerMap = new HashMap();


    /**
     * Constructs a new instance of this class given its parent and a style value
     * describing its behavior and appearance.
     *
     * @param parent a composite control which will be the parent of the new instance (cannot be null)
     * @param style  the style of control to construct
     */
    public BrowserEventComposite(Composite parent, int style)
    {
        super(parent, style);

        // FillLayout makes the table fill the whole composite; SWT.SINGLE allows one selected row
        // at a time.
        setLayout(new FillLayout());
        m_table = new Table(this, SWT.SINGLE);

        TableColumn col1 = new TableColumn(m_table, SWT.LEFT);
        col1.setText("Event");
        col1.setWidth(150);

        TableColumn col2 = new TableColumn(m_table, SWT.LEFT);
        col2.setText("URL");
        col2.setWidth(400);

        TableColumn col3 = new TableColumn(m_table, SWT.LEFT);
        col3.setText("Details");
        col3.setWidth(50);

        m_table.setHeaderVisible(true);
        m_table.setLinesVisible(true);
        m_table.pack();



    }

    public void addBrowser(Browser browser)
    {
        OleListener browserEventListener = newBrowserEventListener(browser);
        m_browserToListenerMap.put(browser, browserEventListener);
        browser.addBrowserEventListener(browserEventListener);
    }

    public void removeBrowser(Browser browser)
    {
        OleListener browserEventListener = (OleListener) m_browserToListenerMap.get(browser);
        m_browserToListenerMap.remove(browser);
        browser.removeBrowserEventListener(browserEventListener);
    }

    private OleListener newBrowserEventListener(final Browser browser)
    {
        OleListener browserEventListener = new OleListener()
        {
            // Runs for every OLE event the browser raises; each logged event becomes a new row at
            // the end of the table.
            public void handleEvent(OleEvent event)
            {
                boolean shouldLogEvent = shouldLogEvent(event, browser);

                if (shouldLogEvent)
                {
                    // url and details stay null for event types that getUrl or getDetails do not
                    // handle.
                    String eventName = ExplorerConstants.getEventTypeAsString(event.type);
                    String url = getUrl(event, browser);
                    String details = getDetails(event, browser);
                    TableItem item = new TableItem(m_table, SWT.NONE);
                    item.setText(new String[]{ eventName, url, details });
                }
            }
        };

        return browserEventListener;
    }

    /**
     * Returns false only for status text, command state, progress, title and property change
     * events. The navigation events and every other type are logged; the explicit navigation case
     * gives the same result as the default.
     */
    private boolean shouldLogEvent(OleEvent event, Browser browser)
    {
        boolean logEvent = true;

        switch(event.type)
        {
            case ExplorerConstants.DISPID_STATUSTEXTCHANGE:
            case ExplorerConstants.DISPID_COMMANDSTATECHANGE:
            case ExplorerConstants.DISPID_PROGRESSCHANGE:
            case ExplorerConstants.DISPID_TITLECHANGE:
            {
                logEvent = false;
                break;
            }

            case ExplorerConstants.DISPID_PROPERTYCHANGE:
            {
                logEvent = false;
                break;
            }

            case ExplorerConstants.DISPID_BEFORENAVIGATE2:
            case ExplorerConstants.DISPID_NAVIGATECOMPLETE2:
            case ExplorerConstants.DISPID_DOCUMENTCOMPLETE:
            {
                logEvent = true;
                break;
            }


            default:
            {
                logEvent = true;
                break;
            }
        }


        return logEvent;
    }

    /**
     * Reads the URL from argument 1, the slot these three event types share; every other type
     * yields null.
     */
    private String getUrl(OleEvent event, Browser browser)
    {
        String url = null;
        switch(event.type)
        {
            case ExplorerConstants.DISPID_BEFORENAVIGATE2:
            case ExplorerConstants.DISPID_NAVIGATECOMPLETE2:
            case ExplorerConstants.DISPID_DOCUMENTCOMPLETE:
            {
                // const DISPID_BEFORENAVIGATE2 = 250; [arguments=dispatch, url, flags, targetFrameName, postData, headers]
                //const DISPID_NAVIGATECOMPLETE2 = 252;  [arguments=dispatch, url]
                //const DISPID_DOCUMENTCOMPLETE = 259; [arguments=dispatch, url]
                Variant varResult = event.arguments[1];
                url = varResult.getString();
                break;
            }

            default:
            {
                // Do nothing
                break;
            }
        }

        return url;
    }

    private String getDetails(OleEvent event, Browser browser)
    {
        String details = null;
        switch(event.type)
        {
            // With post data, the result reads like "PostData=<body>, HeaderString=<headers>,
            // TargetFrameName=<frame>, EventWindow=<n>, BrowserWindow=<m>". With a null post-data
            // argument, the PostData part and its separator are left out, and the string starts
            // with HeaderString.
            case ExplorerConstants.DISPID_BEFORENAVIGATE2:
            {
                Variant varPostData = event.arguments[4];
                String headerString = event.arguments[5].getString();
                String targetFrameName = event.arguments[3].getString();
                if (varPostData == null)
                {
                    details = "";
                }
                else
                {
                    details = "PostData=" + SafeArrayUtils.readSafeArray(varPostData) + ", ";
                }
                details += "HeaderString=" + headerString;
                details += ", TargetFrameName=" + targetFrameName;

                // EventWindow is the address of the dispatch object passed with the event, and
                // BrowserWindow the address of the browser's own; equal numbers mean the event was
                // raised for the browser's own dispatch object.
                IDispatch eventDispatch = event.arguments[0].getDispatch();
                int eventDispatchAddress = eventDispatch.getAddress();
                details += ", EventWindow=" + eventDispatchAddress;
                details += ", BrowserWindow=" + browser.getBrowserDispatchAddress();

                break;
            }

            // New-window, navigate-complete and document-complete events report the same two
            // dispatch addresses as the before-navigate case, without its other fields.
            case ExplorerConstants.DISPID_NEWWINDOW2:
            {
                IDispatch eventDispatch = event.arguments[0].getDispatch();
                int eventDispatchAddress = eventDispatch.getAddress();
                details = "EventWindow=" + eventDispatchAddress;
                details += ", BrowserWindow=" + browser.getBrowserDispatchAddress();

                break;
            }

            case ExplorerConstants.DISPID_NAVIGATECOMPLETE2:
            {
                IDispatch eventDispatch = event.arguments[0].getDispatch();
                int eventDispatchAddress = eventDispatch.getAddress();
                details = "EventWindow=" + eventDispatchAddress;
                details += ", BrowserWindow=" + browser.getBrowserDispatchAddress();

                break;
            }

            case ExplorerConstants.DISPID_DOCUMENTCOMPLETE:
            {
                IDispatch eventDispatch = event.arguments[0].getDispatch();
                int eventDispatchAddress = eventDispatch.getAddress();
                details = "EventWindow=" + eventDispatchAddress;
                details += ", BrowserWindow=" + browser.getBrowserDispatchAddress();

                break;
            }

            // These four each report their first argument as a boolean.
            case ExplorerConstants.DISPID_ONVISIBLE:
            {
                Variant arg0 = event.arguments[0];
                details = String.valueOf(arg0.getBoolean());
                break;
            }

            case ExplorerConstants.DISPID_ONTOOLBAR:
            {
                Variant arg0 = event.arguments[0];
                details = String.valueOf(arg0.getBoolean());
                break;
            }

            case ExplorerConstants.DISPID_ONMENUBAR:
            {
                Variant arg0 = event.arguments[0];
                details = String.valueOf(arg0.getBoolean());
                break;
            }

            case ExplorerConstants.DISPID_ONSTATUSBAR:
            {
                Variant arg0 = event.arguments[0];
                details = String.valueOf(arg0.getBoolean());
                break;
            }

            case ExplorerConstants.DISPID_PROPERTYCHANGE:
            {
                // Argument 0 holds the name of the changed property.
                String propertyName = event.arguments[0].getString();
                details = "PropertyName=" + propertyName;
                break;
            }


            default:
            {
                // Do nothing
                break;
            }
        }

        // Stays null for any event type not listed above.
        return details;
    }
}
