package com.velnovel.android.mdm.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.Date;

/**
 * <code><pre>
 * CLASS:
 *  Common helper functions
 *
 * RESPONSIBILITIES:
 *  Provides commonly used helper functions
 *
 * COLLABORATORS:
 *  None.
 *
 * USAGE:
 * 	See each method.
 * </pre></code>
 */

public final class CommonUtil
{
   //***************************** STATIC METHODS ****************************************

   /** 
	   * Helper function to check if a file is readable.  We can't just use a Filename exist
	   * to determine this, as we must explicitly check if we have permissions on the file.
	   * 
	   * Returns true if file is readable, false if not.
	   */
   public static boolean isFileReadable(String sFilename)
   {
      // Starts false so any failure below falls through to "not readable".
      boolean canRead = false;
      try
      {
         File file = new File(sFilename);
         // Directories, missing paths and files without read permission all give false, because
         // both tests must pass.
         canRead = file.isFile() && file.canRead();
      }
      catch (Exception e)
      {
         // A null name makes the File constructor throw, so null input gives false rather than an
         // exception.
         canRead = false;
      }
      return canRead;
   }

   /**
    * Helper function to get the date of when the application has been
    * installed to the phone
    * 
    * @param context
    *           from which to getPackageManager() to get the PackageInfo
    * @return First install time or current date in milliseconds
    */
   public static long getFirstInstallTime(Context context)
   {
      // Zero doubles as the "no install time known" marker tested below.
      long firstInstallTime = 0;
	  PackageInfo packageInfo = null;
	  try
      {
		// The package name is fixed here rather than taken from the context, so the lookup depends
		// on that package being installed, whichever app calls this.
		packageInfo = context.getPackageManager().getPackageInfo("com.velnovel.android.mdm", 0);
      }
      catch (final PackageManager.NameNotFoundException e)
      {
         Log.e("Util", "PackageManager - NameNotFound Exception");
      }

      if (packageInfo != null) // Good to go
      {
    	  firstInstallTime = packageInfo.firstInstallTime;
      }

      // A failed lookup or a zero field both fall back to the current clock. A caller then sees a
      // value that changes on each call, for example 1000 ms apart for two calls made a second
      // apart.
      if (firstInstallTime == 0) // Issue getting the date?
      {
         Date currentDate = new Date();
         firstInstallTime = currentDate.getTime();
      }
      
      String installTimeMessage = "OriginalInstallTime: " + new Date(firstInstallTime).toString();
      return (firstInstallTime);
   }
}
