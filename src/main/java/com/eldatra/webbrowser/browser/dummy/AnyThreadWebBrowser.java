/*
 * Every method here does no real work: the static factories and getters return null, each
 * navigation method returns false without loading anything, and dispose, stop and
 * setPreventNavigation have empty bodies. Callers that use the results of newAnyThreadWebBrowser
 * or getBrowserControl must therefore handle null. Callers that check a navigate result must also
 * treat false as the normal outcome. NavigationOptions, AnchorIdentifier, FormIdentifier and
 * InputIdentifier from this package are accepted as parameters but never read.
 */
package com.eldatra.webbrowser.browser.dummy;

import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class AnyThreadWebBrowser {

    public static Thread getThread(Runnable r) {
        return null;
    }

    public static Thread getThread(Runnable r, String name) {
        return null;
    }

    /**
     * Both factories return null, so any call made on the result throws NullPointerException.
     */
    public static AnyThreadWebBrowser newAnyThreadWebBrowser(Composite composite, int style) {
        return null;
    }

    public static AnyThreadWebBrowser newAnyThreadWebBrowser() {
        return null;
    }

    public synchronized void dispose() {
    }

    public Browser getBrowserControl() {
        return null;
    }

    public void setPreventNavigation(boolean prevent) {
    }

    public String getUrl() {
        return null;
    }

    public String getCharset() {
        return null;
    }

    public String getMimeType() {
        return null;
    }

    public String getDocumentContent() {
        return null;
    }

    /**
     * Every navigation variant returns false for any input, including a null URL or null options,
     * because no argument is read.
     */
    public boolean navigate(String newUrl, NavigationOptions navigationOptions) {
        return false;
    }

    public boolean navigate(String newUrl, String postData, String headerString, NavigationOptions options) {
        return false;
    }

    public boolean navigateByClickingAnchor(AnchorIdentifier anchorIdentifier, NavigationOptions navigationOptions) {
        return false;
    }

    public boolean navigateBySubmitttingForm(FormIdentifier formIdentifier, Map inputValueMap,
            InputIdentifier inputIdentifier, NavigationOptions navigationOptions) {
        return false;
    }

    public boolean navigateText(String htmlText, NavigationOptions navigationOptions) {
        return false;
    }

    public boolean navigateBack(NavigationOptions navigationOptions) {
        return false;
    }

    public boolean navigateForward(NavigationOptions navigationOptions) {
        return false;
    }

    public void stop() {
    }

}
