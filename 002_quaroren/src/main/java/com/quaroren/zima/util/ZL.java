/*
 * Computes the expected CRC of the app package's dex entry from a string resource and compares it
 * with the actual entry CRC. On a mismatch it ends its own process. The static activity field must
 * be set before the check runs, because both the resource and the package path come from it.
 */
package com.quaroren.zima.util;

import android.app.Activity;

import com.quaroren.zimaupdate.R;

import java.io.IOException;
import java.util.zip.ZipFile;

public class ZL {
	public static Activity    activity;
	public static String      dexEntryPrefix = "class";
	
	public static long verifyDexCrc() {
        long dexCrc = 0;
        
        // A ^ B ^ A == B 
        long clearCrc = 0x5a5aaa55;
        // The resource holds the expected CRC XOR-ed with a fixed mask, and XOR-ing again recovers
        // it. The resource must parse as a decimal long, or NumberFormatException propagates.
        clearCrc = clearCrc ^ Long.parseLong(activity.getString(R.string.zimaid));
        
		try {
			ZipFile zf = new ZipFile(activity.getApplicationContext().getPackageCodePath());
			StringBuilder sb = new StringBuilder();
            // Builds the dex entry name from the prefix field and fixed pieces.
            sb.append(dexEntryPrefix).append("es").append(".").append("d").append("ex");
			dexCrc = zf.getEntry(sb.toString()).getCrc();
		    if (dexCrc != clearCrc)
		    {
		    	byte bb = (byte) sb.toString().charAt(28);		
		    	// Terminates the app's own process when the CRC differs from the expected value.
		    	android.os.Process.killProcess(android.os.Process.myPid()); 
		    	if (bb == 0) System.exit(bb); else System.exit(0);
		    }
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return dexCrc;
	}

	public static void logMessage(String tag, String message) {		
	}
}
