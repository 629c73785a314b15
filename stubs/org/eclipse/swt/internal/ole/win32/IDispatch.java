/*
 * Stand-in for SWT's Windows-only IDispatch (COM late binding), so that the project builds and
 * runs on Linux. Its objects answer member names themselves: the WebBrowser control of
 * OleControlSite and the document objects of ScriptDispatch. Not SWT's code.
 */
package org.eclipse.swt.internal.ole.win32;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.ole.win32.Variant;

public class IDispatch {
    private static int s_nextAddress = 1;
    private static final Map<Integer, IDispatch> s_registered = new HashMap<>();

    private final int m_address;

    /** A pointer to the object at the address; 0 is the null pointer. */
    public IDispatch(int address) {
        m_address = address;
    }

    public static synchronized int newAddress() {
        return s_nextAddress++;
    }

    /** Makes this object findable by its address. */
    public void register() {
        synchronized (IDispatch.class) {
            s_registered.put(m_address, this);
        }
    }

    public void unregister() {
        synchronized (IDispatch.class) {
            s_registered.remove(m_address);
        }
    }

    /** @return the registered object at the address, or null */
    public static synchronized IDispatch find(int address) {
        return s_registered.get(address);
    }

    public int getAddress() {
        return m_address;
    }

    /** @return the property's value, or null when the object has no such property */
    public Variant getProperty(String name) {
        return null;
    }

    public boolean setProperty(String name, Variant value) {
        return false;
    }

    /** @return the method's result (an empty Variant for none), or null when the call failed */
    public Variant invoke(String name, Variant[] args) {
        return null;
    }
}
