package com.eldatra.other.swt.ole;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Late-binding helpers for OleAutomation: members are reached by name. A null automation, an
 * unknown name or an empty result gives null (or 0 for ints). Automations returned here belong to
 * the caller, who disposes them.
 */
public class OleAutomationUtils {

    private OleAutomationUtils() {
    }

    /**
     * The DISPID is looked up by name on every call; nothing is cached.
     */
    private static Variant getProperty(OleAutomation oleAutomation, String property) {
        Variant result = null;

        if (oleAutomation != null) {
            int[] ids = oleAutomation.getIDsOfNames(new String[] { property });
            // getIDsOfNames gives null when the name is unknown.
            if (ids != null) {
                result = oleAutomation.getProperty(ids[0]);
            }
        }

        // An empty variant counts as no value.
        if (result != null && result.getType() == OLE.VT_EMPTY) {
            result = null;
        }

        return result;
    }

    public static String getPropertyString(OleAutomation oleAutomation, String property) {
        Variant value = getProperty(oleAutomation, property);
        return value == null ? null : value.getString();
    }

    public static int getPropertyInt(OleAutomation oleAutomation, String property) {
        Variant value = getProperty(oleAutomation, property);
        return value == null ? 0 : value.getInt();
    }

    public static OleAutomation getPropertyOleAutomation(OleAutomation oleAutomation, String property) {
        Variant value = getProperty(oleAutomation, property);
        return value == null || value.getType() != OLE.VT_DISPATCH ? null : value.getAutomation();
    }

    /**
     * @return false when the automation is null or the property could not be set
     */
    public static boolean setProperty(OleAutomation oleAutomation, String property, Variant value) {
        boolean result = false;

        if (oleAutomation != null) {
            int[] ids = oleAutomation.getIDsOfNames(new String[] { property });
            // For an unknown name, setProperty is not attempted and the result is false.
            result = ids != null && oleAutomation.setProperty(ids[0], value);
        }

        return result;
    }

    /**
     * @param methodAndArgNames the method's name, then the names of its arguments
     * @return the call's result, or null when the call failed
     */
    public static Variant invoke(OleAutomation oleAutomation, String[] methodAndArgNames, Variant[] args) {
        Variant result = null;

        if (oleAutomation != null) {
            // All names are resolved at once: the method's id first, then the ids of its
            // arguments.
            int[] ids = oleAutomation.getIDsOfNames(methodAndArgNames);
            if (ids != null) {
                // Drops the method's id: ids [m, a] for {"item", "index"} give argIds [a]. args
                // must follow the same order.
                int[] argIds = new int[ids.length - 1];
                System.arraycopy(ids, 1, argIds, 0, argIds.length);
                result = oleAutomation.invoke(ids[0], args, argIds);
            }
        }

        return result;
    }

    public static OleAutomation invokeReturnOleAutomation(OleAutomation oleAutomation, String[] methodAndArgNames, Variant[] args) {
        Variant value = invoke(oleAutomation, methodAndArgNames, args);
        // A result that is not an object, such as a string, gives null.
        return value == null || value.getType() != OLE.VT_DISPATCH ? null : value.getAutomation();
    }

    public static void dispose(OleAutomation oleAutomation) {
        if (oleAutomation != null) {
            oleAutomation.dispose();
        }
    }

    public static void dispose(Collection oleAutomationCollection) {
        // Every element must be an OleAutomation or null; any other type throws
        // ClassCastException.
        for (Iterator iter = oleAutomationCollection.iterator(); iter.hasNext();) {
            dispose((OleAutomation) iter.next());
        }
    }
}
