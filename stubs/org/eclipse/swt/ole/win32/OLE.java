/*
 * Stand-in for SWT's Windows-only OLE constants: the variant types that the project and the
 * stand-in use. Not SWT's code.
 */
package org.eclipse.swt.ole.win32;

public class OLE {
    public static final short VT_EMPTY = 0;
    public static final short VT_I4 = 3;
    public static final short VT_BSTR = 8;
    public static final short VT_DISPATCH = 9;
    public static final short VT_BOOL = 11;
    public static final short VT_UI1 = 17;
    public static final short VT_ARRAY = 0x2000;
    public static final short VT_BYREF = 0x4000;
}
