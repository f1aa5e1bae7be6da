/*
 * Copies one of the app's database files, byte for byte, to the top of external storage. It does
 * nothing, with no error, when that storage cannot be written or the database does not exist.
 */
package com.meldelix.wordtilt.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class DebugUtils {
	
	private DebugUtils() {
		
	}
	
	public static final void dumpDatabase(final Context pContext, final String pDatabaseName) throws IOException {
		final File sd = Environment.getExternalStorageDirectory();
		
		if (sd.canWrite()) {
			final File currentDB = pContext.getDatabasePath(pDatabaseName);
			final File backupDB = new File(sd, pDatabaseName);
			
			if (currentDB.exists()) {
				FileChannel src = null;
				FileChannel dst = null;
				
				try {
					src = new FileInputStream(currentDB).getChannel();
					dst = new FileOutputStream(backupDB).getChannel();
					// The output stream empties any earlier copy first, and then the source's
					// whole current size is requested, starting at position 0.
					dst.transferFrom(src, 0, src.size());
				} finally {
					if (src != null) {
						src.close();
					}
					if (dst != null) {
						dst.close();
					}
				}
			}
		}
	}
}
