/*
 * Stand-in for SWT's Windows-only OleEvent: an event of the control site. Not SWT's code.
 */
package org.eclipse.swt.ole.win32;

/**
 * Only type and arguments are kept; SWT's OleEvent also carries widget, detail and doit.
 */
public class OleEvent {
    public int type;
    public Variant[] arguments;
}
