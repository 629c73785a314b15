package com.eldatra.webbrowser.browser.dummy;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Options controlling AnyThreadWebBrowser navigation.
 */
public class NavigationOptions {
    /** Prevent any popup/new window navigations, and redirections to other pages! */
    public boolean preventNavigationUponCompletion;
    
    /** if the navigation needs to be carried out in an embedded browser that is part of some GUI, that
      * browser be supplied here. */
    public AnyThreadWebBrowser browserToNavigateIn;
    
    
    /** time limit for how long to wait for the BeforeNavigate as a navigation request has been issued */
    public long webBrowserControlBeforeNavigateTimeLimit;

    /** time limit for how long to wait for a document that is being loaded, to be completed */
    public long webBrowserControlDocumentCompleteTimeLimit;
    
    
    /**
     * Creates/returns a NavigationOptions where: <ul>
     * <li>webBrowserControlBeforeNavigateTimeLimit is set to 3 seconds</li>
     * <li>webBrowserControlDocumentCompleteTimeLimit is set to 2 minutes</li>
     * </ul>
     * @param preventNavigationUponCompletion if true navigation to any new document, or new window, inside the web
     *                           browser will be prevented
     */
    public static NavigationOptions newNavigationOptions(boolean preventNavigationUponCompletion) {
        // Passes a null browser, leaving the choice of where to navigate to the code that reads
        // these options.
        return newNavigationOptions(preventNavigationUponCompletion, null);
    }
    
    /**
     * Creates/returns a NavigationOptions where: <ul>
     * <li>webBrowserControlBeforeNavigateTimeLimit is set to 3 seconds</li>
     * <li>webBrowserControlDocumentCompleteTimeLimit is set to 2 minutes</li>
     * </ul>
     * @param preventNavigationUponCompletion if true navigation to any new document, or new window, inside the web
     *                           browser will be prevented
     * @param browserToNavigateIn the web browser to navigate in.
     */
    public static NavigationOptions newNavigationOptions(boolean preventNavigationUponCompletion,
            AnyThreadWebBrowser browserToNavigateIn) {
        // Unlike the browser package's NavigationOptions, this class has no asynchronous,
        // document-complete-wait or waitTime fields. Only the four fields below are set.
        NavigationOptions navigationOptions = new NavigationOptions();
        navigationOptions.preventNavigationUponCompletion = preventNavigationUponCompletion;
        navigationOptions.browserToNavigateIn = browserToNavigateIn;
        // Both limits are in milliseconds: 3000 is 3 seconds and 120000 is 2 minutes.
        navigationOptions.webBrowserControlBeforeNavigateTimeLimit = 3000;
        navigationOptions.webBrowserControlDocumentCompleteTimeLimit = 120000;
        return navigationOptions;
    }

    /**
     * Private, so instances come only from the factories and always carry the two time limits.
     */
    private NavigationOptions() {
    }
    
    /**
     * Returns the fields of this object, read using reflection.
     */
    public String toString() {
        // Reflection picks up every field automatically, so this output follows any field added to
        // the class.
        return ToStringBuilder.reflectionToString(this);
    }
}
