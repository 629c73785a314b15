/*
 * Stand-in for SWT's Windows-only OleAutomation (late binding through IDispatch), so that the
 * project builds and runs on Linux. Member names get dispatch ids from one table; calls go to the
 * IDispatch by name. Named arguments are taken in the order given. Not SWT's code.
 */
package org.eclipse.swt.ole.win32;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.internal.ole.win32.IDispatch;

public final class OleAutomation {
    private static final Map<String, Integer> s_ids = new HashMap<>();
    private static final List<String> s_names = new ArrayList<>();

    private IDispatch m_dispatch;

    public OleAutomation(OleControlSite site) {
        this(site.getControl());
    }

    public OleAutomation(IDispatch dispatch) {
        m_dispatch = dispatch;
    }

    IDispatch getDispatch() {
        return m_dispatch;
    }

    /** @return a dispatch id for each name, or null once disposed */
    public int[] getIDsOfNames(String[] names) {
        if (m_dispatch == null) return null;
        // Any name gets an id, known or not; SWT returns null for an unknown one, while here the
        // later call fails instead.
        int[] ids = new int[names.length];
        synchronized (s_ids) {
            for (int i = 0; i < names.length; i++) {
                Integer id = s_ids.get(names[i]);
                if (id == null) {
                    id = s_names.size() + 1;
                    s_ids.put(names[i], id);
                    s_names.add(names[i]);
                }
                ids[i] = id;
            }
        }
        return ids;
    }

    private static String nameOf(int dispId) {
        synchronized (s_ids) {
            return s_names.get(dispId - 1);
        }
    }

    public Variant getProperty(int dispId) {
        return m_dispatch == null ? null : m_dispatch.getProperty(nameOf(dispId));
    }

    public boolean setProperty(int dispId, Variant value) {
        return m_dispatch != null && m_dispatch.setProperty(nameOf(dispId), value);
    }

    public Variant invoke(int dispId, Variant[] args) {
        return m_dispatch == null ? null : m_dispatch.invoke(nameOf(dispId), args);
    }

    public Variant invoke(int dispId, Variant[] args, int[] argIds) {
        return invoke(dispId, args);
    }

    /** Lets go of the object; a document object stays in its page until the page goes. */
    public void dispose() {
        m_dispatch = null;
    }
}
