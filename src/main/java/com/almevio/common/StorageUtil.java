/*
 * Formats byte counts for display and converts kilobyte strings to bytes.
 */
package com.almevio.common;

public class StorageUtil {
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        
        String strUnit;
        
        if (bytes < unit)
        	strUnit =  bytes + " B";
        else{
	        // For 1536 bytes with si false, exp is 1, the prefix is "K" and 1536/1024 gives "1.5
	        // KB". With si true, 1536/1000 gives "1.5 kB".
	        int exp = (int) (Math.log(bytes) / Math.log(unit));
	        String pre = ("" + (si ? "kMGTPE" : "KMGTPE").charAt(exp-1));
	        strUnit =  String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return strUnit;
    }
    
    public static long kb2byte(String strKb) {
    	// Throws NumberFormatException for text that is not a whole number.
    	long lKb = Long.valueOf(strKb);
    	return lKb * 1024;
    }
}
