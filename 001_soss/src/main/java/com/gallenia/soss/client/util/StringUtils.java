/*
 * Static helpers that format bytes as lowercase hex, optionally grouped, and pad strings on the
 * left.
 */
package com.gallenia.soss.client.util;

public final class StringUtils {
    private StringUtils() {
        
    }
    
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, true);
    }
    
    public static String toHexString(byte[] bytes, boolean includeBreaks) {
        return toHexString(bytes, 0, bytes.length, includeBreaks);
    }
    
    public static String toHexString(byte[] bytes, int startOffset, int count, boolean includeBreaks) {
        // The capacity is only a size hint computed from the whole array, not from count.
        StringBuilder sb = new StringBuilder(bytes.length * 2 + (includeBreaks ? Math.max(((bytes.length + 3)/4)-1, 0) : 0));
        for (int i = 0; i < count; i++) {
            // A dot goes before every fourth byte after the first, so bytes 1,2,3,4,5 give
            // "01020304.05".
            if (includeBreaks && i != 0 && i % 4 == 0) {
                sb.append('.');
            }
            byte b = bytes[startOffset+i];
            sb.append(nibbleToChar(0xf & (b>>4)));
            sb.append(nibbleToChar(0xf & b));
        }
        return sb.toString();
    }
    
    private static char nibbleToChar(int nibble) {
        return "0123456789abcdef".charAt(nibble);
    }
    
    /**
     * Strings already at or past totalWidth are returned unchanged; padLeft("7", '0', 3) gives
     * "007".
     */
    public static String padLeft(String toBePadded, char padChar, int totalWidth) {
        int len = toBePadded.length();
        if (len >= totalWidth) {
            return toBePadded;
        }
        StringBuffer sb = new StringBuffer(totalWidth);
        for (int i = 0; i < totalWidth-len; i++) {
            sb.append(padChar);
        }
        sb.append(toBePadded);
        return sb.toString();
    }
}
