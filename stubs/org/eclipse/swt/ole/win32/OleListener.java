/*
 * Stand-in for SWT's Windows-only OleListener. Not SWT's code.
 */
package org.eclipse.swt.ole.win32;

public interface OleListener {
    void handleEvent(OleEvent event);
}
