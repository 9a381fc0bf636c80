/*
 * Looks up the app-specific external DCIM directory when constructed. reportInfo and reportError
 * take a message and have empty bodies.
 */
package com.IxdeMex.util;

import android.content.Context;
import android.os.Environment;

public class StorageHelper {	
	
	public StorageHelper( Context context ) {
		
		if (context.getExternalFilesDir(Environment.DIRECTORY_DCIM) != null) {
			String dirpath = context.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString(); //저장소
		}		
	
	}
	
	public void reportInfo( String message ) {	

	}	

	
	public void reportError( String message ) {	
		

		
	}
}
