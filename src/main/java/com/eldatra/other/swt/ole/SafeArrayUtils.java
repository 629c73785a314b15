package com.eldatra.other.swt.ole;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.ole.win32.Variant;

/**
 * Post data travels to and from the browser control as a SAFEARRAY of bytes; its text is UTF-8.
 */
public class SafeArrayUtils {

    private SafeArrayUtils() {
    }

    /**
     * @return the text of a byte SAFEARRAY variant, or null when the variant holds none
     */
    public static String readSafeArray(Variant variant) {
        byte[] bytes = variant.getByteArray();
        // Bytes that are not valid UTF-8 become replacement characters.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static Variant writeSafeArray(String text) {
        // Encodes as UTF-8, so "é" becomes two bytes.
        return new Variant(text.getBytes(StandardCharsets.UTF_8));
    }
}
