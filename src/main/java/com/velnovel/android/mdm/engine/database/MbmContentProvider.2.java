package com.velnovel.android.mdm.engine.database;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.engine.http.bookmark.EngineBootstrap;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.context.ContextManager;
import com.velnovel.android.mdm.general.PersistentLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class MbmContentProvider extends ContentProvider {
	protected static boolean initialized = false;
	private static boolean flag = false;
	private static MbmContentProvider instance = null;
	private static ContextManager subscriberInfo = null;
	private static DatabaseHelper databaseHelper = null;
	private static DatabaseManager planManager = null;
	private static AppRegistry manager = null;
	private static String engineBuildTag = "";
	private static HashMap<String, String> columnMap;
	private static HashMap<String, String> aliasMap;
	private static HashMap<String, String> lookupMap;
	private static HashMap<String, String> valueMap;

	/**
	 * This runs once per process. Each step depends on the one before it. The helper must exist
	 * before DatabaseManager.initialize, and planManager must exist before populateBuildTag and
	 * the check-ins. Any failure broadcasts MEMORY_INTERNAL_FULL and returns false with
	 * initialized still false, so a later call retries from the start.
	 */
	public final synchronized boolean initialize() {
		if(!initialized){
			SQLiteDatabase db = null;
			Context ctx = null;

			try {
				ctx = getContext();
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not getContext: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				databaseHelper = new DatabaseHelper(ctx);
				db = databaseHelper.getWritableDatabase();
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not initialize DatabaseHelper: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}
			
			try {
				manager = new AppRegistry();
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not allocate PackageInfoManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				planManager = DatabaseManager.initialize(getContext(), databaseHelper);
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not initialize DatabaseManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				manager.initialize(getContext());
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not initialize PackageInfoManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}
			
			try {
				EngineBootstrap.start();
				subscriberInfo = ContextManager.getInstance(ctx);
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not getRef ContextManager: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			try {
				planManager.setContextValue("sdk_version", "1");
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not set SDK version: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}
			
			try {
				populateBuildTag(db);
			} catch (Exception ex) {
				Log.e("MbmContentProvider", "Could not populateBuildTag: " + ex.getMessage());
				notifyInternalMemoryFull();
				return false;
			}

			// Compare the current OS version with the last one recorded
			boolean shouldUpdateLastKnownVersion = false;
			String currentVersion = Build.VERSION.RELEASE;
			String lastKnownVersion = getLastKnownOsVersion(ctx);

			// With no stored OS version, the current one is only recorded and no check-in is sent.
			// A check-in of type 3 is sent only when both versions are non-empty and differ.
			if ( TextUtils.isEmpty(lastKnownVersion) )
			{
				shouldUpdateLastKnownVersion = true;
			}
			else if ( TextUtils.isEmpty(currentVersion) == false )
			{
				// The version isn't the same, issue a check-in
				if ( lastKnownVersion.equals(currentVersion) == false )
				{
					planManager.insertCheckIn(3, null);
					shouldUpdateLastKnownVersion = true;
				}
			}

			// An empty Build.VERSION.RELEASE is never stored, so the next launch still has the
			// older value to compare against.
			if ( shouldUpdateLastKnownVersion && TextUtils.isEmpty(currentVersion) == false )
			{
				try {
					SharedPreferences enginePrefs = ctx.getSharedPreferences(AppConfig.enginePrefsName, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = enginePrefs.edit();
					editor.putString(AppConfig.osVersionKey, currentVersion);
					editor.commit();
				} catch (Exception ex) {
					Log.e("MbmContentProvider", String.format("Could not update last known OS version [%s]", ex.getMessage()));
				}
			}

			// This reads the value after populateBuildTag has set it to the asset tag.
			engineBuildTag = planManager.getContextValue("engine_build_tag");

			initialized = true;
		}
		return true;
	}

	/**
	 * The old helper is closed before a new one is opened. The new helper is then passed to
	 * planManager, so planManager must not be null here.
	 */
	public final void reopenDatabase() {
		if (null != databaseHelper) {
			databaseHelper.close();
		}
		try {
			databaseHelper = new DatabaseHelper(getContext());
			databaseHelper.getWritableDatabase();
		} catch (Exception ex) {
		}
		planManager.insertCallLog(databaseHelper);
	}

	private void populateBuildTag(SQLiteDatabase theDb) {
		String assetsTag = "0";
		String svnString = "";

		InputStream is;
		DataInputStream dis;

		// A null context value is treated like an empty one, so the first-launch branch below
		// handles it.
		String databaseBuildTag = planManager.getContextValue("engine_build_tag");
		if (databaseBuildTag == null)
		{
			databaseBuildTag = "";
		}

		try
		{
			is = getContext().getAssets().open("svntag.dat");
			dis = new DataInputStream(is);
			BufferedReader br = new BufferedReader(new InputStreamReader(dis));
			// The last line of the asset is the build tag
			while ((svnString = br.readLine()) != null)
			{
				if (null != svnString) assetsTag = new String(svnString);
			}
			dis.close();
		}
		catch (Exception ex)
		{
			Log.e("MbmContentProvider", "Build TAG Parsing Error: " + ex.getMessage());
		}

		// An empty or "unknown" stored tag means first launch or a wiped database. It issues
		// check-in type 1 and records the asset tag as the previous tag. A different tag means an
		// upgrade and issues type 2. Identical tags issue no check-in.
		if (TextUtils.isEmpty(databaseBuildTag) || databaseBuildTag.equals("unknown"))
		{
			// first time launch or After database wipe-out        	
			planManager.insertCheckIn(1, null);
			databaseBuildTag = assetsTag;
		}
		else if (!databaseBuildTag.equals(assetsTag))
		{
			// Upgrade
			planManager.insertCheckIn(2, null);
		}

		// The old last_engine_build_tag row is deleted before the insert, so the lookup by name
		// sees the tag that was stored before this launch.
		theDb.execSQL(String.format("DELETE FROM %s WHERE %s='%s'",
				"context_table", "name", "last_engine_build_tag"));

		theDb.execSQL(String.format("INSERT INTO %s (%s,%s) VALUES ('%s','%s')",
				"context_table", "name", "value", "last_engine_build_tag", databaseBuildTag));

		theDb.execSQL(String.format("INSERT INTO %s (%s,%s) VALUES ('%s','%s')",
				"context_table", "name", "value", "last_engine_build_tag", databaseBuildTag));

		// engine_build_tag is overwritten with the asset tag only after the comparison above.
		// Moving this earlier would make every launch look like an unchanged build.
		theDb.execSQL("update context_table set value='"+assetsTag+"' where name='engine_build_tag'");		
	}

	private static String getLastKnownOsVersion(Context context)
	{
		String rv = null;
		try
		{
			SharedPreferences enginePrefs = context.getSharedPreferences(AppConfig.enginePrefsName, Context.MODE_PRIVATE);
			final String key = AppConfig.osVersionKey;
			rv = enginePrefs.getString(key, null);
		}
		catch ( Exception ex )
		{
			Log.e("MbmContentProvider", String.format("Could not get last known OS version [%s]", ex.getMessage()));
		}
		return rv;
	}	

	/**
	 * planManager and databaseHelper are nulled, so initialize() must run again before
	 * upgradeDatabase or reopenDatabase are used.
	 */
	public final synchronized void shutdown() {
		initialized = false;

		planManager.reset();
		planManager = null;		
		databaseHelper.close();
		databaseHelper = null;	
	}

	public final synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns false, rather than throwing, if the helper is missing or the upgrade throws.
	 */
	public static boolean upgradeDatabase() {

		try {            	
			SQLiteDatabase db = MbmContentProvider.databaseHelper.getWritableDatabase();
			boolean rv = databaseHelper.upgrade(db, planManager);
			return rv;
		} catch (Exception ex) {
			PersistentLog.logDebug("MbmContentProvider", "Could not upgrade database");
		}
		return false;
	}

	public final void notifyImportSuccess(String dbDir, String dbFileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.IMPORT_SUCCESS");
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, dbDir);
		File file = new File(dir, dbFileName);
		resultIntent.putExtra("import_file", file.toString());
		getContext().sendBroadcast(resultIntent);
	}

	public final void notifyImportFailure(String dbDir, String dbFileName) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.IMPORT_FAIL");
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, dbDir);
		File file = new File(dir, dbFileName);
		resultIntent.putExtra("import_file", file.toString());
		getContext().sendBroadcast(resultIntent);
	}
	
	public final void notifyInternalMemoryFull() {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.MEMORY_INTERNAL_FULL");
		getContext().sendBroadcast(resultIntent);
	}

	public final void notifyExternalMemoryFull() {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.velnovel.android.mdm.MEMORY_EXTERNAL_FULL");
		getContext().sendBroadcast(resultIntent);
	}

	public static void clearFlag() {
		flag = false;
	}

	public static boolean isFlagSet() {
		return flag;
	}

	/**
	 * When a backup directory is given, the copy gets a timestamped name, for example
	 * "1700000000000_mbm.db". Otherwise it is written as mbm.db directly under external storage.
	 * Only "mdm/backup" produces BACKUP_* broadcasts that carry the file path. Every other case
	 * produces DUMP_READY or DUMP_FAILED.
	 */
	public final synchronized void dumpDatabase(String dbDirToBackup) {
		File destDir;
		boolean success = false;
		Intent resultIntent = new Intent();
		String newDbFileName = null;

		File sourceDir = getDatabaseDirectory(getContext().getPackageName());
		File destinationRootDir = Environment.getExternalStorageDirectory();

		if (null != dbDirToBackup) {
			destDir = new File(destinationRootDir, dbDirToBackup);
			newDbFileName = System.currentTimeMillis() + "_mbm.db";
		} else {
			destDir = destinationRootDir;
		}

		success = copyDatabaseFile(sourceDir, destDir, null, newDbFileName);
		
		if(null != dbDirToBackup && dbDirToBackup.equals("mdm/backup")){
			if (success) {
				resultIntent.setAction("com.velnovel.android.mdm.BACKUP_SUCCESS");
			} else {
				resultIntent.setAction("com.velnovel.android.mdm.BACKUP_FAIL");
			}
			File file = new File(destDir, newDbFileName);
			resultIntent.putExtra("import_file", file.toString());        		
		}else{
			if (success) {
				resultIntent.setAction("com.velnovel.android.mdm.DUMP_READY");
			} else {
				resultIntent.setAction("com.velnovel.android.mdm.DUMP_FAILED");
			}
		}
		getContext().sendBroadcast(resultIntent);
	}

	/**
	 * Restores into the app's databases directory under the fixed name mbm.db, from external
	 * storage or a subdirectory of it.
	 */
	public final boolean importDatabase(String backupDirToRestore, String dbFileName) {

		File sourceDir, destDir;

		File destinationRootDir = getDatabaseDirectory(getContext().getPackageName());
		File sourceRootDir = Environment.getExternalStorageDirectory();

		destDir = destinationRootDir;
		if (backupDirToRestore != null) {
			sourceDir = new File(sourceRootDir, backupDirToRestore);
		} else {
			sourceDir = sourceRootDir;
		}

		File f = new File(destinationRootDir, "mbm.db");
		boolean isExisting = f.exists();

		// An existing database is kept unless a backup directory is given
		if (isExisting && backupDirToRestore == null) {
			return true;
		}

		return copyDatabaseFile(sourceDir, destDir, dbFileName, null);
	}

	/**
	 * A null name on either side defaults to "mbm.db". Returns true only when the copy is complete
	 * and its length matches the non-empty source.
	 */
	private static boolean copyDatabaseFile(File sourceDir, File destDir, String sourceDBFileName, String destDBFileName) {
		String sourceFileNameStr;
		String destFileNameStr;

		if (sourceDBFileName == null) {
			sourceFileNameStr = "mbm.db";
		} else {
			sourceFileNameStr = sourceDBFileName;
		}
		if (destDBFileName == null) {
			destFileNameStr = "mbm.db";
		} else {
			destFileNameStr = destDBFileName;
		}

		// The result of mkdirs is not checked. The canWrite test below catches a directory that
		// could not be created.
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		if (!destDir.canWrite()) {
			Log.e("MbmContentProvider", "Destination not writable");
			return false;
		}

		File src = new File(sourceDir, sourceFileNameStr);
		File dst = new File(destDir, destFileNameStr);

		if (!src.exists()) {
			Log.e("MbmContentProvider", "Source file does not exist");
			return false;
		}

		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		try {
			srcChannel = new FileInputStream(src).getChannel();
		} catch (FileNotFoundException ex) {
			Log.e("MbmContentProvider", "Could not find file: " + ex.getMessage());
			return false;
		}

		try {
			// If the destination cannot be opened, the already opened source channel is closed
			// before returning.
			dstChannel = new FileOutputStream(dst).getChannel();
		} catch (FileNotFoundException ex) {
			Log.e("MbmContentProvider", "Could not find file: " + ex.getMessage());
			if ( srcChannel != null )
			{
				try { srcChannel.close(); } catch (IOException ex2) {}
				srcChannel = null;
			}
			return false;
		}

		boolean rv;

		try {
			long fileSize = srcChannel.size();
			long wroteBytes = dstChannel.transferFrom(srcChannel, 0, fileSize);
			// transferFrom may write fewer bytes than requested, and a full disk typically shows
			// up this way rather than as an exception. A zero-byte source also counts as failure,
			// so an empty database is never copied over a good one. The partial destination is
			// deleted so no truncated file is left behind.
			if ( fileSize == 0 || wroteBytes != fileSize )
			{
				Log.e("MbmContentProvider", "Memory full. Wrote " + wroteBytes + " of " + fileSize + " bytes.");
				try {
					srcChannel.close();
					dstChannel.close();
				} catch (IOException ex) {
				}
				dst.delete();
				return false;
			}
			rv = true;
		} catch (IOException ex) {
			Log.e("MbmContentProvider", "Could not dump database: " + ex.getMessage());
			rv = false;
		} catch (Exception ex) {
			Log.e("MbmContentProvider", "Dump failure: " + ex.getMessage());
			rv = false;
		}

		try {
			srcChannel.close();
			dstChannel.close();
		} catch (IOException ex) {
			//Ignore failure here.
		}

		// Redundant check that the file size is good
		try
		{
			// The size comparison uses File.length() after both channels are closed, so it checks
			// what actually reached disk. An empty source or any mismatch returns false even when
			// the transfer reported success.
			if ( src.length() != 0 && src.length() == dst.length() )
			{
				return rv;
			}
			Log.e("MbmContentProvider", "Redundant size check failed: " + src.length() + "!=" + dst.length());
			return false;
		}
		catch ( SecurityException ex )
		{
			Log.e("MbmContentProvider", "Size check security exception: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Returns null if the package lookup fails. Callers pass the result straight into File
	 * constructors.
	 */
	private File getDatabaseDirectory(String packageName) {
		try {
			return new File(getContext().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir
					+ "/databases");
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}

	public static MbmContentProvider getInstance() {
		return instance;
	}

}
