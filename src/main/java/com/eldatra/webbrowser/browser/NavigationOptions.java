package com.eldatra.webbrowser.browser;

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
    
    /** when true, the underlying browser control is allowed to carry out navigations asynchronously. */
    public boolean allowBrowserAsynchronousNavigation;
    
    /** when true it will wait for the standard DocumentCompleteEvent from the WebBrowser. */
    public boolean shouldWaitForDocumentCompleteEvent;
    
    /** additional wait time used by the navigation. */
    public long waitTime;
    
    /**
     * Creates/returns a NavigationOptions where: <ul>
     * <li>webBrowserControlBeforeNavigateTimeLimit is set to 3 seconds</li>
     * <li>webBrowserControlDocumentCompleteTimeLimit is set to 2 minutes</li>
     * <li>allowBrowserAsynchronousNavigation is set to false</li>
     * </ul>
     * @param preventNavigationUponCompletion if true navigation to any new document, or new window, inside the web
     *                           browser will be prevented
     */
    public static NavigationOptions newNavigationOptions(boolean preventNavigationUponCompletion) {
        // Delegates with a null browser, so the caller gets the same defaults as the two-argument
        // factory and no embedded browser is chosen.
        return newNavigationOptions(preventNavigationUponCompletion, null);
    }
    
    /**
     * Creates/returns a NavigationOptions where: <ul>
     * <li>webBrowserControlBeforeNavigateTimeLimit is set to 3 seconds</li>
     * <li>webBrowserControlDocumentCompleteTimeLimit is set to 2 minutes</li>
     * <li>allowBrowserAsynchronousNavigation is set to false</li>
     * </ul>
     * @param preventNavigationUponCompletion if true navigation to any new document, or new window, inside the web
     *                           browser will be prevented
     * @param browserToNavigateIn the web browser to navigate in.
     */
    public static NavigationOptions newNavigationOptions(
            boolean preventNavigationUponCompletion,
            AnyThreadWebBrowser browserToNavigateIn) {
        // The constructor is private, so this factory is the only way to get an instance, and
        // every field below is set on each call.
        NavigationOptions navigationOptions = new NavigationOptions();
        navigationOptions.preventNavigationUponCompletion = preventNavigationUponCompletion;
        navigationOptions.browserToNavigateIn = browserToNavigateIn;
        // Time limits are in milliseconds: 3000 is the 3 seconds and 120000 the 2 minutes named in
        // the javadoc.
        navigationOptions.webBrowserControlBeforeNavigateTimeLimit = 3000;
        navigationOptions.webBrowserControlDocumentCompleteTimeLimit = 120000;
        navigationOptions.allowBrowserAsynchronousNavigation = false;
        // Waiting for the document complete event and an extra wait of 0 are defaults here but are
        // not listed in the javadoc above.
        navigationOptions.shouldWaitForDocumentCompleteEvent = true;
        navigationOptions.waitTime = 0L;
        return navigationOptions;
    }

    /**
     * Private so that instances come only from the factories, which always fill in the time
     * limits; a bare constructor would leave them at 0.
     */
    private NavigationOptions() {
    }
    
    /**
     * Returns the fields of this object, read using reflection.
     */
    public String toString() {
        // Reflection lists every field, including browserToNavigateIn, so this string changes
        // whenever a field is added or removed.
        return ToStringBuilder.reflectionToString(this);
    }
}
