/*
 * Stand-in for SWT's Windows-only Variant (a COM VARIANT), so that the project builds and runs on
 * Linux: empty, int, boolean, String, dispatch, a SAFEARRAY of bytes, and the by-reference
 * arguments of the control's events (Cancel, ppDisp). Not SWT's code.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.internal.ole.win32.IDispatch;

public final class Variant {
    private final short m_type;
    /** Integer, Boolean, String, IDispatch, byte[]; for a by-reference dispatch the address */
    private Object m_value;

    private Variant(int type, Object value) {
        m_type = (short) type;
        m_value = value;
    }

    public Variant() {
        this(OLE.VT_EMPTY, null);
    }

    public Variant(int value) {
        this(OLE.VT_I4, value);
    }

    public Variant(boolean value) {
        this(OLE.VT_BOOL, value);
    }

    public Variant(String value) {
        this(OLE.VT_BSTR, value);
    }

    public Variant(OleAutomation automation) {
        this(OLE.VT_DISPATCH, automation.getDispatch());
    }

    /** A SAFEARRAY of unsigned bytes. */
    public Variant(byte[] safeArray) {
        this(OLE.VT_ARRAY | OLE.VT_UI1, safeArray);
    }

    Variant(IDispatch dispatch) {
        this(OLE.VT_DISPATCH, dispatch);
    }

    /** An event's Cancel argument: a boolean the listeners may set. */
    static Variant newCancel() {
        return new Variant(OLE.VT_BYREF | OLE.VT_BOOL, false);
    }

    /** An event's ppDisp argument: a dispatch address the listeners may write, 0 until then. */
    static Variant newDispatchOut() {
        return new Variant(OLE.VT_BYREF | OLE.VT_DISPATCH, 0);
    }

    public short getType() {
        return m_type;
    }

    public int getInt() {
        if (m_value instanceof Integer) return (Integer) m_value;
        if (m_value instanceof Boolean) return (Boolean) m_value ? -1 : 0;
        if (m_value instanceof String) return Integer.parseInt((String) m_value);
        if (m_type == OLE.VT_EMPTY) return 0;
        throw new SWTException("Variant of type " + m_type + " has no int value");
    }

    public boolean getBoolean() {
        if (m_value instanceof Boolean) return (Boolean) m_value;
        return getInt() != 0;
    }

    /** @return the value as text, or null for an empty Variant */
    public String getString() {
        if (m_value instanceof String || m_value instanceof Integer || m_value instanceof Boolean) return String.valueOf(m_value);
        if (m_type == OLE.VT_EMPTY) return null;
        throw new SWTException("Variant of type " + m_type + " has no String value");
    }

    /** @return the bytes of a SAFEARRAY Variant, else null */
    public byte[] getByteArray() {
        return m_value instanceof byte[] ? (byte[]) m_value : null;
    }

    /** @return the dispatch of a dispatch Variant, never null: a null pointer has address 0 */
    public IDispatch getDispatch() {
        if (m_value instanceof IDispatch) return (IDispatch) m_value;
        if ((m_type & OLE.VT_DISPATCH) == OLE.VT_DISPATCH && m_value instanceof Integer) {
            IDispatch dispatch = IDispatch.find((Integer) m_value);
            return dispatch != null ? dispatch : new IDispatch((Integer) m_value);
        }
        return null;
    }

    /** @return an automation for the dispatch, or null when there is none */
    public OleAutomation getAutomation() {
        IDispatch dispatch = getDispatch();
        return dispatch == null || dispatch.getAddress() == 0 ? null : new OleAutomation(dispatch);
    }

    public void setByRef(boolean value) {
        if (m_type != (OLE.VT_BYREF | OLE.VT_BOOL)) throw new SWTException("Variant is not a boolean by reference");
        m_value = value;
    }

    public void setByRef(int address) {
        if (m_type != (OLE.VT_BYREF | OLE.VT_DISPATCH)) throw new SWTException("Variant is not a dispatch by reference");
        m_value = address;
    }
}
