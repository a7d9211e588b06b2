/*
 * Keeps a registry of app records that map Android UIDs and package names to display labels,
 * versions and database row ids, backed by in-memory Hashtables and the database layer. initialize
 * must run first, after DatabaseManager exists: it creates the caches, loads localized labels and
 * finds or creates fixed pseudo-app records for device activities such as screen and standby.
 * Lookups by package name or UID go through resolveRecord, which strips a ":" suffix, applies
 * aliases, then tries the memory cache, the database, the package manager and a scan of installed
 * packages by UID before creating and persisting a new record. refreshFromPackageManager keeps
 * label, uid and version of a record current and writes changes back. The static openDatabase
 * handle is set only inside saveRecord and getRecordInDatabase, so every database call made during
 * those two methods uses the caller's handle.
 */
package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.interval.IntervalUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/*
 * Manages an application record mapping UID to human-friendly name along with Android
 * intricacies around it.
 * 
 */
public final class AppRegistry
{	
	/**
	 * Mutable record for one app or pseudo-app; the same instance is held by the caches and handed
	 * to the database layer, so changing a field on a returned record changes what every later
	 * lookup sees.
	 */
	public final class AppRecord
	{
		/**
		 * Database row id; it keys namesByUid right after persistRecord, and initialize copies it
		 * into the public ...Id fields.
		 */
		public int    	rowId;
		public String 	label;
		public String 	packageName;
		
		// Eg. system node has no version info..
		public String 	version;
		
		/**
		 * Android UID, or -1 for records created without one (tethering, streaming, uninstalled
		 * packages); resolveRecord treats -1 as a placeholder and overwrites the record's fields
		 * on the next resolve.
		 */
		public int    	uid;
		/**
		 * Reassigned by every resolveRecord call: true only when the name came from the
		 * system-user table, so a record created with true by getOrCreateRecord reads false after
		 * a lookup by package name.
		 */
		public boolean  system;
		/**
		 * Passed as the second argument of findPackageByName; resolveRecord uses 1 for
		 * "system.media" and syncRecordByUid gives 1 to the copies it creates.
		 */
		public int      origin = 0;
	}
	
	private Context                 context;
	private PackageManager          packageManager;
	private static  AppRegistry		instance;
	private static  DatabaseManager 					database;
	/**
	 * Records keyed by the name they were resolved under, after colon stripping and alias mapping.
	 */
	private static  Hashtable<String, AppRecord> 		recordsByName;
	/**
	 * Keys are record row ids, not Android UIDs, so findRecordByUid matches its argument against
	 * row ids.
	 */
	private static  Hashtable<Integer, String> 			namesByUid;
	/**
	 * Maps a requested package name to the installed package that owns its UID; filled only by
	 * aliasPackageForUid and read by resolveRecord and lookupRecord.
	 */
	private static  Hashtable<String, String>    		packageAliases;
	/**
	 * Index-aligned with systemPrefixes and null-terminated the same way; labelForPackage returns
	 * entry i for a name starting with systemPrefixes[i].
	 */
	public static   String []      		sharedAppLabels;

	public static   String  osServicesLabel;
	public static   int     osServicesId;
	public static   String  packetCountLabel;
	public static   int     packetCountId;
	public static   String  usbTetheringLabel;
        public static   String  wl01Label;
        public static   String  wl02Label;
        public static   String  wl03Label;
        public static   String  wl04Label;
       
	public static   String  operatorTetheringLabel;
	public static   String  operatorTethering2Label;
	public static   String  operatorTethering3Label;
	public static   String  operatorTethering4Label;
	public static   String  screenAppLabel;
	public static   int     screenId;
	public static   String  voiceAppLabel;
	public static   int     voiceCallsId;
	public static   String  cellStandbyAppLabel;
	public static   int     phoneStandbyId;
	public static   int     cpuIdleId;
	public static   String  wifiStandbyAppLabel;
	public static   String  bluetoothStandbyAppLabel;
	public static   int     bluetoothStandbyId;
	public static   String  cpuIdleAppLabel;
	public static   String  deviceAppLabel;
	public static   int     deviceId;
	/**
	 * Fixed package-name-to-bucket table filled in initialize and read by getBrowserId.
	 */
	private static Hashtable<String, Integer>           browserIds  = null;
	/**
	 * Gates persistRecord; when false, new records are cached without a database insert.
	 */
	private static boolean                              persistEnabled = true;
	/**
	 * Database handle passed to every DatabaseManager call; null except during saveRecord and
	 * getRecordInDatabase.
	 */
	private static SQLiteDatabase                       openDatabase = null;
	/**
	 * The trailing null ends the loop in labelForPackage; entries must stay in the same order as
	 * sharedAppLabels.
	 */
	public static final String[] systemPrefixes = { "system.media", "android.media", "com.google.uid.shared", "browser.streaming", null };
	/**
	 * Each row pairs a system user name with a "true"/"false" flag string.
	 */
	public static final String[][] privilegedUids = { 
                                                        {"root", "true"}, 
                                                        {"system", "true"}, 
                                                        {"radio", "true"}, 
                                                        {"bluetooth", "true"}, 
                                                        {"graphics", "true"}, 
                                                        {"input", "true"}, 
                                                        {"audio", "true"}, 
                                                        {"camera", "true"}, 
                                                        {"log", "true"}, 
                                                        {"compass", "true"}, 
                                                        {"mount", "true"}, 
                                                        {"wifi", "true"}, 
                                                        {"dhcp", "true"}, 
                                                        {"adb", "true"}, 
                                                        {"install", "true"}, 
                                                        {"media", "false"}, 
                                                        {"shell", "true"}, 
                                                        {"cache", "true"}, 
                                                        {"diag", "true"}, 
                                                        {"net_bt_admin", "true"}, 
                                                        {"net_bt", "true"}, 
                                                        {"sdcard_rw", "true"}, 
                                                        {"vpn", "true"}, 
                                                        {"keystore", "true"}, 
                                                        {"inet", "true"}, 
                                                        {"net_raw", "true"}, 
                                                        {"net_admin", "true"}, 
                                                        {"misc", "true"}, 
                                                        {"drm", "true"}, 
                                                        {"mdnsr", "true"}, 
                                                        {"nfc", "true"}, 
                                                        {"drmrpc", "true"}, 
                                                        {"sdcard_r","true"}, 
                                                        {"media_rw", "true"}, 
                                                        {"usb", "true"}, 
                                                        {"mtp", "true"}, 
                                                        {"gps", "true"}, 
                                                        {"net_bw_stats", "true"}, 
                                                        {"net_bw_acct", "true"}, 
                                                        {"nobody", "true"} };


        /**
         * resolveRecord walks this table in order, skipping rows whose flag equals "true" ignoring
         * case, and the first name whose UID matches becomes "system.<name>".
         */
        public static final String[][] unprivilegedUids = { 
                                                        {"root", "false"}, 
                                                        {"system", "false"}, 
                                                        {"radio", "false"}, 
                                                        {"bluetooth", "false"}, 
                                                        {"graphics", "false"}, 
                                                        {"input", "false"}, 
                                                        {"audio", "false"}, 
                                                        {"camera", "false"}, 
                                                        {"log", "false"}, 
                                                        {"compass", "false"}, 
                                                        {"mount", "false"}, 
                                                        {"wifi", "false"}, 
                                                        {"dhcp", "false"}, 
                                                        {"adb", "false"}, 
                                                        {"install", "false"}, 
                                                        {"media", "false"}, 
                                                        {"shell", "falsee"}, 
                                                        {"cache", "false"}, 
                                                        {"diag", "false"}, 
                                                        {"net_bt_admin", "false"}, 
                                                        {"net_bt", "false"}, 
                                                        {"sdcard_rw", "false"}, 
                                                        {"vpn", "false"}, 
                                                        {"keystore", "false"}, 
                                                        {"inet", "false"}, 
                                                        {"net_raw", "false"}, 
                                                        {"net_admin", "false"}, 
                                                        {"misc", "false"}, 
                                                        {"drm", "false"}, 
                                                        {"mdnsr", "false"}, 
                                                        {"nfc", "false"}, 
                                                        {"drmrpc", "false"}, 
                                                        {"sdcard_r","false"}, 
                                                        {"media_rw", "false"}, 
                                                        {"usb", "false"}, 
                                                        {"mtp", "false"}, 
                                                        {"gps", "false"}, 
                                                        {"net_bw_stats", "false"}, 
                                                        {"net_bw_acct", "false"}, 
                                                        {"nobody", "false"} };
	
	/*
	 * Initialize registry.
	 */
	final public void initialize ( Context context )
	{
		// Initialize basics.
		//
		this.context = context;
		// Both context and packageManager are instance fields, so every package lookup needs
		// initialize to have run on this instance.
		this.packageManager = context.getPackageManager( );
				
		// Database must be initialized before us..
		//
		database = DatabaseManager.getInstance( );
		
		// Caches are replaced here, so a second initialize drops everything cached before; 20 is
		// only the initial capacity.
		recordsByName = new Hashtable<String, AppRecord>( 20 );
		namesByUid    = new Hashtable<Integer, String>( 20 );
		packageAliases= new Hashtable<String, String>( 20 );
		browserIds    = new Hashtable<String, Integer>(20);
		
		// Order must match systemPrefixes: index 0 is the label for "system.media", index 3 for
		// "browser.streaming".
		sharedAppLabels = new String[] { IntervalUtils.getStringResource(context, "streaming_media", null),   
				IntervalUtils.getStringResource(context, "downloads", null), 
				IntervalUtils.getStringResource(context, "google_services", null), 
				IntervalUtils.getStringResource(context, "browser_streaming", null), null };
		
		osServicesLabel = IntervalUtils.getStringResource(context, "os_services", null);
		// Literal label rather than a string resource, unlike the other labels.
		packetCountLabel = "Pkt Count";
		usbTetheringLabel = IntervalUtils.getStringResource(context, "usb_tethering", null);
		wl01Label = IntervalUtils.getStringResource(context, "wl01_tethering", null);
                wl02Label = IntervalUtils.getStringResource(context, "wl02_tethering", null);
                wl03Label = IntervalUtils.getStringResource(context, "wl03_tethering", null);
                wl04Label = IntervalUtils.getStringResource(context, "wl04_tethering", null);
                
		operatorTetheringLabel = IntervalUtils.getStringResource(context, "operator_tethering", null);
		operatorTethering2Label = IntervalUtils.getStringResource(context, "operator_tethering2", null);
		operatorTethering3Label = IntervalUtils.getStringResource(context, "operator_tethering3", null);
		operatorTethering4Label = IntervalUtils.getStringResource(context, "operator_tethering4", null);
		screenAppLabel = IntervalUtils.getStringResource(context, "screen_app", null);
  	   	voiceAppLabel = IntervalUtils.getStringResource(context, "voice_app", null);
  	   	cellStandbyAppLabel = IntervalUtils.getStringResource(context, "cell_standby_app", null);
  	   	wifiStandbyAppLabel = IntervalUtils.getStringResource(context, "wifi_standby_app", null);
  	   	bluetoothStandbyAppLabel = IntervalUtils.getStringResource(context, "bt_standby_app", null);
  	   	cpuIdleAppLabel  = IntervalUtils.getStringResource(context, "cpu_idle_app", null);
  	   	deviceAppLabel  = IntervalUtils.getStringResource(context, "device_app", null);
            
		// Each pseudo-app is looked up by its fixed name and created only if missing, so restarts
		// reuse the same database rows and the stored ids stay stable.
		osServicesId = getOrCreateRecord("OS Services", osServicesLabel, 21004).rowId;
		packetCountId = getOrCreateRecord("Pkt Count", packetCountLabel, 21005).rowId;
		screenId = getOrCreateRecord("Screen", screenAppLabel, 23000).rowId;
		voiceCallsId = getOrCreateRecord("Voice Calls", voiceAppLabel, 23006).rowId;
		phoneStandbyId = getOrCreateRecord("Phone Standby", cellStandbyAppLabel, 23001).rowId;
		cpuIdleId = getOrCreateRecord("CPU Idle", cpuIdleAppLabel, 23004).rowId;
		// Created or loaded like the others, but its row id is not kept in a field.
		getOrCreateRecord("Wifi Standby", wifiStandbyAppLabel, 23002);
		bluetoothStandbyId = getOrCreateRecord("Bluetooth Standby", bluetoothStandbyAppLabel, 23003).rowId;
		deviceId = getOrCreateRecord("Device", deviceAppLabel, 23005).rowId;

		// Bucket ids for known browser packages; a package not listed here maps to -1 in
		// getBrowserId.
		browserIds.put("com.google.android.browser", 21006);
		browserIds.put("com.android.browser", 21007);
		browserIds.put("mobi.mgeek.TunnyBrowser", 21008);
		browserIds.put("com.dolphin.browser", 21009);
		browserIds.put("com.opera.mini.android", 21010);
		browserIds.put("com.opera.browser", 21011);
		browserIds.put("org.mozilla.firefox", 21012);
		browserIds.put("com.android.chrome", 21013);
	}

    /**
     * Determine if this app is installed as a system app.
     *
     * @return true if the app is a system app
     */
    public final boolean isSystemApp() {
        // Checks the package this code runs in (from the context), not an arbitrary app.
        PackageManager pm = this.packageManager;
        ApplicationInfo ai = null;

        try {
            // A FLAG_SYSTEM bit set in flags means the app is installed as a system app.
            ai = pm.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            String strLogString = "Could not detect if we are a system app: " + nnfe.getMessage();
            // Treats a failed lookup of its own package as not a system app.
            return false;
        }

        // Tell if this is installed as a system app
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true : false;
    }

    /**
     * Finds a fixed pseudo-app by name with origin 0; a row already in the database keeps its
     * stored label even if the resource label has changed. A new one gets version "-1", system
     * true and the given uid, and is inserted before caching so its rowId can key namesByUid.
     */
    private AppRecord getOrCreateRecord(String name, String label, int uid) {
        AppRecord record = database.findPackageByName(name, 0, openDatabase);
        if (record == null) {
            record = new AppRecord();
            record.label = label;
            record.version = "-1";
            record.packageName = name;
            record.uid = uid;
            record.system = true;
            persistRecord(record);
        }
        // Cached whether found or created, so later lookupRecord calls by this name never reach
        // the database.
        recordsByName.put(name, record);
        namesByUid.put(record.rowId, name);
        return record;
    }
	
	/*
	 * Get instance (used as singleton).
	 */
	public static AppRegistry getInstance( )
	{
		// Returns the most recently constructed instance; null until the constructor has run once.
		return instance;
	}

	public final AppRecord getRecordByPackage( String name )
	{
		// A package that is not installed gets uid -1 here, so resolveRecord usually ends with a
		// placeholder record whose uid is -1.
		return resolveRecord( name, getUidForPackage( name ) );
	}

    /*
     * Get uid for a package or -1 if not found.
     */
    public final int getUidForPackage( String packageName )
    {
        try
        {
            // -1 is returned both for an unknown package and for a null ApplicationInfo.
            ApplicationInfo appInfo = packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA );
            
            if ( appInfo == null )
            {
                return -1;
            }
            else
            {
                return appInfo.uid;
            }
        }
        catch ( NameNotFoundException e )
        {
            return -1;
        }
    }
    
    /**
     * Tether records are keyed by interface name; lookupRecord is called with system true so no
     * package-manager refresh is tried for a name that is not a package.
     */
    public final AppRecord getTetherRecord(String ifname, boolean mobileTethering) {
        // A new record has uid -1 and system false, and is inserted before caching so namesByUid
        // gets its row id.
        AppRecord r = lookupRecord(ifname, 0, true);
        if (r == null) {
            r = new AppRecord();
            r.packageName = ifname;
            r.version = "-1";
            r.uid = -1;
            persistRecord(r);
            recordsByName.put(ifname, r);
            namesByUid.put(r.rowId, r.packageName);
        }
        // Maps known interface names to localized labels; unknown names keep the interface name as
        // the label. For example "wl0.2" becomes wl02Label only when mobileTethering is false, and
        // stays "wl0.2" when it is true.
        if (mobileTethering) {
            if (ifname.equals("usb0"))
                ifname = usbTetheringLabel;
            else if (ifname.equals("Mobile HotSpot"))
                ifname = operatorTetheringLabel;
            else if (ifname.equals("Mobile HotSpot 2"))
                ifname = operatorTethering2Label;
            else if (ifname.equals("Mobile HotSpot 3"))
                ifname = operatorTethering3Label;
            else if (ifname.equals("Mobile HotSpot 4"))
                ifname = operatorTethering4Label;
        } else {
            if (ifname.equals("usb0"))
                ifname = usbTetheringLabel;
            else if (ifname.equals("wl0.1"))
                ifname = wl01Label;
            else if (ifname.equals("wl0.2"))
                ifname = wl02Label;
            else if (ifname.equals("wl0.3"))
                ifname = wl03Label;
            else if (ifname.equals("wl0.4"))
                ifname = wl04Label;
        }
        // An empty label resource leaves the stored label as is; the database is written only when
        // the label actually changes.
        if (!TextUtils.isEmpty(ifname)) {
            if (TextUtils.isEmpty(r.label) || !r.label.equals(ifname)) {
                r.label = ifname;
                database.updatePackage(r, openDatabase);
            }
        }
        return r;
    }
	
	/**
	 * Returns null when the base package has no label (not installed), and nothing is created in
	 * that case.
	 */
	public final AppRecord getStreamingRecord(String name) {
		// Streaming traffic gets its own record named after the app, e.g. "com.foo" becomes
		// "com.foo.velnovel.Streaming".
		String toName = name.concat(".velnovel.Streaming");
        // system is true so the synthetic name is not looked up in the package manager, where it
        // never exists.
        AppRecord r = lookupRecord(toName, 0, true);
        if (r == null) {
        	String orgLabel = getAppLabel(name);
        	if (orgLabel == null) {
        		r = null;
        	} else {
	            r = new AppRecord();
	            r.version = "-1";
	            r.uid = -1;
	            r.packageName = toName;
	            // For a base app labelled "Mail" the record label becomes "Mail (Streaming)"; it
	            // is set once and not refreshed later.
	            r.label = orgLabel + " (Streaming)";
	            r.system = true;
	            persistRecord(r);
	            recordsByName.put(r.packageName, r);
	            namesByUid.put(r.rowId, r.packageName);
        	}
        }
        return r;
	}
	
    /*
     * Get app label for a given package.
     */
    public final String getAppLabel( String packageName )
    {
        try
        {
            ApplicationInfo appInfo = packageManager.getApplicationInfo( packageName, PackageManager.GET_META_DATA );
            
            if ( appInfo == null )
            {
                return null;
            }
            else
            {
                // getApplicationLabel gives a CharSequence, hence toString.
                return packageManager.getApplicationLabel( appInfo ).toString( );
            }
        }
        catch ( NameNotFoundException e )
        {
            return null;
        }
    }

    /**
     * Refreshes every cached record and saves changes; pseudo-app and tether names are not
     * packages, so their NameNotFoundException is ignored, after refreshFromPackageManager has set
     * an empty version to "-1".
     */
    public final void refreshAll( )
    {
        for ( Enumeration<AppRecord> e = recordsByName.elements( ) ; e.hasMoreElements( ) ; )
        {
            AppRecord r = e.nextElement( );
            
            // Refresh this record.
            //
            try
            {
                refreshFromPackageManager( r, true );
            }
            catch ( NameNotFoundException e1 )
            {
            }
        }
    }
	
	/**
	 * Borrows the caller's handle only for this update and resets it to null after; needs
	 * initialize to have set database.
	 */
	public static void saveRecord(AppRecord r, SQLiteDatabase db ) {
		openDatabase = db;
		database.updatePackage(r, openDatabase);
		openDatabase = null;
	}
	
	/*
	 * Lookup UID mapping to app name.  This may hit android's package manager.  Mapped names
	 * are cached.
	 */
	public final AppRecord getRecordInDatabase( String packageName, SQLiteDatabase db )
	{
		// Same borrowing pattern around a full resolve, so every lookup, insert and update made
		// while resolving uses db.
		openDatabase = db;
		AppRecord r = resolveRecord(packageName, getUidForPackage(packageName));
		openDatabase = null;
		return r;
	}

	/*
	 * Lookup name mapping from UID.  This may hit android's package manager.
	 */
	public final AppRecord getRecordByUid( int uid )
	{
		// getNameForUid returns null for a UID without a package, which sends resolveRecord to the
		// system-user table; a shared-user result of the form "name:uid" is cut at the colon.
		String packageName = packageManager.getNameForUid( uid );
		return resolveRecord( packageName, uid );
	}

	/*
	 * Trigger a re-synchronization of entities and aliases by UID.
	 */
	public final AppRecord syncRecordByUid( int uid )
	{
		// Resolves as getRecordByUid does, then returns a record re-read from the database instead
		// of the cached one, which may be a different object.
		String packageName = packageManager.getNameForUid( uid );
		AppRecord r = resolveRecord( packageName, uid );
		AppRecord w;
		
		// Build a written record?
		//
		if ( r != null )
		{
			// Force re-read the record from the db in order to build
			// a writeable record (i.e. can call database controllers).
			//
			w = database.findPackage( r, openDatabase );
			
			// No row yet: copy the resolved fields into a new record marked origin 1 and insert
			// it.
			if ( w == null )
			{
				w = new AppRecord();
				w.label = r.label;
				w.packageName = r.packageName;
				w.version = r.version;
				w.uid = r.uid;
				w.system = r.system;
				w.origin = 1;
				
				// Place it in the database so that it can be managed.
				//
				persistRecord( w );
			}
			
			// If there is not a version, attempt to get one...
			//
			if ( TextUtils.isEmpty( w.version ) )
			{
				// Records copied from a non-empty version or re-read with "-1" skip this refresh.
				refreshQuietly( w );
			}
		}
		else
		{
			w = null;
		}
		
		return w;
	}
	
	/*
	 * Find record that already exists for the UID.
	 */
	public final AppRecord findRecordByUid( int uid )
	{
	    // If currently known, set it up.
        //
        String packageName = namesByUid.get( uid );
        
        // Cache miss: load by row id from the database, refresh it from the package manager if
        // installed, then cache it under its package name.
        if ( packageName == null )
        {
        	AppRecord r = database.findPackageById( uid, openDatabase );
        	
        	if ( r != null )
        	{
        		// Attempt to refresh (if  we can can find it).
        		//
        		try
                {
                    // Not-installed records stay as loaded; the exception only means there was
                    // nothing to refresh.
                    refreshFromPackageManager( r, true );
                }
                catch ( NameNotFoundException e )
                {
                }
                
        		// Cache it in memory.
        		//
        		recordsByName.put( r.packageName, r );
        		namesByUid.put( r.rowId, r.packageName );
        	}
        	
        	return r;
        }
        else
        {
        	// Cache hit goes through a full resolve by name, which looks up the UID again in the
        	// package manager.
        	return getRecordByPackage( packageName );
        }
	}
	
	/*
	 * Identify user and resolve aliases.
	 */
	private final AppRecord resolveRecord( String packageName, int uid )
	{
        // Pipeline: name from system users if null, strip suffix, apply alias, try cache and
        // database, then for non-system names load from the package manager or alias by UID, and
        // finally create a record.
        boolean system = false;
        int origin = 0;
        
        if ( packageName == null )
        {
            // Map the uid to a well-known system user name.
            //
            for ( int idx = 0; idx < unprivilegedUids.length; ++idx )
            {
                // Rows flagged "true" are never candidates.
                if ( unprivilegedUids[idx][1].compareToIgnoreCase("true") == 0 )
                {
                    continue;
                }
                // getUidForName returns -1 for an unknown user name, which is skipped so -1 never
                // matches by accident.
                int uid2 =  android.os.Process.getUidForName( unprivilegedUids[idx][0] );      	
                if ( uid2 == -1 || uid2 != uid )
                {
                    continue;
                }
                // For example a UID matching user "media" gives "system.media", which also sets
                // origin 1 below and later gets sharedAppLabels[0] from labelForPackage.
                packageName = "system." + unprivilegedUids[idx][0];
                break;
            }
            if ( packageName == null ) {
                // No package name and no matching system user: there is nothing to name, so no
                // record is created.
                return null;
            }
            if ( packageName.equals("system.media") ) {
                origin = 1;
            }
            system = true;
        }

        // Find probable match if suffix...
		//
		int colon = packageName.indexOf( ':' );
		
		// Process suffixes are dropped so all processes of one package share a record, e.g.
		// "com.example.app:remote" becomes "com.example.app".
		if ( colon != -1 )
		{
			// Strip off the colon and anything following it.
			//
			packageName = packageName.substring( 0, colon );
		}
		
		// See if its a known alias.
		//
		String alias = packageAliases.get( packageName );
		
		// Attempt load, consolidation etc.
		//
		if ( alias == null )
		{
			// Without an alias the stripped package name is used as is.
			alias = packageName;
		}
		// For system names the lookup does not try the package manager, since such names are not
		// installed packages.
		AppRecord r = lookupRecord( alias, origin, system );
		// System names skip both package-manager paths and fall straight to creation if not found.
		if ((!system) && (r == null))
		{
			// Attempt to load a record from persistent storage.
			//
			r = loadPackageRecord( alias );
			// Not an installed package by this name; try the package that owns the UID instead,
			// which also records an alias.
			if (r == null)
			{
			    // See if this uid is associated with another record (which we have already, 
			    // because it is the only one this uid can query).
			    //
			    r = aliasPackageForUid( uid, alias );
			}
		}
		
		// fall-back creation.
		//
		if ( r == null )
		{
			// Create a record.
			//
			r = new AppRecord( );
			// Fallback record: label from the shared-label prefixes or the name itself, version
			// "-1" so refreshQuietly is not triggered.
			r.packageName = alias;
			r.version = "-1";
			r.label = labelForPackage( alias );
			r.uid = uid;
			r.origin = origin;
			
			// Persist this record.
			//
			persistRecord( r );
			
			// Store by name and uid.
			//
			recordsByName.put( alias, r );
			// Keyed by row id, which exists only after the insert above.
			namesByUid.put( r.rowId, alias );
		}
		
		// If record exists, nominate our label.
		//
		else if ( r.uid == -1 )
		{
			// A placeholder with uid -1 is overwritten with this name, label, UID and origin and
			// saved, replacing any label it had, such as a tether or streaming label.
			r.packageName = alias;
			r.version = "-1";
			r.label = labelForPackage( alias );
			r.uid = uid;
			r.origin = origin;
			database.updatePackage( r, openDatabase );
		}
		// Reassigned on every resolve, including records found in the cache.
		r.system = system;
		
		// If there is not a version, attempt to get one...
		//
		if ( TextUtils.isEmpty( r.version ) )
		{
			// Only records loaded with an empty version get here; every path above sets a
			// non-empty version on new records.
			refreshQuietly( r );
		}
		
		return r;
	}
	
	/*
	 * Lookup a registered record.
	 */
	private final AppRecord lookupRecord( String packageName, int origin, boolean system )
	{
		// See if its a known alias.
		//
		String alias = packageAliases.get( packageName );
		
		// Aliases apply here too, so callers other than resolveRecord also land on the aliased
		// package's record.
		if ( alias != null )
		{
			packageName = alias;
		}
		
		// See if we already know the record.
		//
		AppRecord r = recordsByName.get( packageName );
		
		// Otherwise, see if we have a persisted record.
		//
		if ( r == null )
		{
			// A database hit is cached below, so each name reaches the database at most once per
			// initialize unless the caches are bypassed.
			r = database.findPackageByName( packageName, origin, openDatabase );
			
			if ( r != null )
			{
				// Attempt to refresh (if  we can) and in this case, a system package (such as "system.media")
				// might not be installed as a package yet.
				//
				if ( !system )
				{
				    // Non-system records are refreshed and any change is saved before caching; a
				    // package that is no longer installed keeps its stored values.
				    try
				    {
				        refreshFromPackageManager( r, true );
				    }
				    catch ( NameNotFoundException e )
				    {
				    }
				}
				
				// Cache record in memory.
				//
				recordsByName.put( packageName, r );
				// Cached under the alias-resolved name, the same key resolveRecord uses.
				namesByUid.put( r.rowId, packageName );
			}
		}
		
		return r;
	}
	
	/*
	 * Attempt to load a package record from the package manager records in the device.
	 */
	private final AppRecord loadPackageRecord( String packageName )
	{
		// Load app info - attempt retrieve app version as well.
        //
        AppRecord r = new AppRecord();
        // Built only from the package manager; persist is false in the refresh because the row
        // does not exist yet.
        r.packageName = packageName;
        
        try
        {
            // Fills label, uid and version; throws if the package is not installed.
            refreshFromPackageManager( r, false );
        }
        catch (NameNotFoundException e )
        {
            String strLogString = "Could not find name: " + e.getMessage( );
            
            // Returning null lets resolveRecord fall back to aliasing by UID.
            return null;
        }

        // Persist this entry so that the database key is available.
        //
        persistRecord( r );
        
        // Insert happens before caching so rowId is available as the namesByUid key.
        recordsByName.put( packageName, r );
        namesByUid.put( r.rowId, packageName );
        
		return r;
	}
	
	/*
	 * Alias by uid - return the respective record if found ...
	 */
	private final AppRecord aliasPackageForUid( int uid, String alias )
	{
	    // initialize.
	    //
        String packageName = null;
        // Scans every installed package, so this is the costliest step of a resolve; the first
        // package whose UID matches wins when several share it.
        int mask = PackageManager.GET_META_DATA;
        List<PackageInfo> apps = packageManager.getInstalledPackages( mask );

        // Walk the list looking for the UID.
        //
        for ( PackageInfo app : apps )
        {
            if ( app != null )
            {
                // A package with no applicationInfo would fail here; the loop checks only the
                // PackageInfo itself for null.
                if ( app.applicationInfo.uid == uid )
                {
                    packageName = app.packageName;
                    break;
                }
            }
        }
        
        // See if this is an aliasable package.
        //
        AppRecord r = null;
        
        // Aliases only to a different package. For example, if "com.a" is requested with the UID
        // owned by "com.b", later lookups of "com.a" return the record of "com.b".
        if ( packageName != null &&
            packageName.compareTo( alias ) != 0 )
        {
            r = lookupRecord( packageName, 0, false );
            
            if ( r == null )
            {
                r = loadPackageRecord( packageName );
            }
            
            if ( r != null )
            {
                // Store away the mapping.
                //
                packageAliases.put( alias, packageName );
            }
        }
        
        return r;
	}
	
	/*
	 * Figure a label for a given package.
	 */
	private static String labelForPackage( String packageName )
	{
		// Loop stops at the null terminator of systemPrefixes; sharedAppLabels must be set by
		// initialize first.
		for ( int id = 0; systemPrefixes[id] != null; ++id )
		{
			if ( packageName.startsWith( systemPrefixes[id] ) )
			{
				// First matching prefix wins, e.g. "browser.streaming.x" returns
				// sharedAppLabels[3].
				return sharedAppLabels[id];
			}
		}
		
		// Names with no known prefix are their own label.
		return packageName;
	}
	
	/*
     * Refresh attributes of this object from the package manager.  Updates to version may be updated
     * to db.
     */
    private final void refreshFromPackageManager( AppRecord r, boolean persist )
    	throws NameNotFoundException
    {
    	// Collects label, uid and version changes and writes once at the end if persist is set. On
    	// a missing package it sets an empty version to "-1" before rethrowing, so refreshQuietly
    	// is not retried on every resolve.
    	boolean requiresUpdate = false;
    	
    	// Attempt to read the app info.
        //
        ApplicationInfo appInfo;
        
        try
        {
            // First failure point: a package that is not installed throws here.
            appInfo = packageManager.getApplicationInfo( r.packageName, PackageManager.GET_META_DATA );
        }
        catch ( NameNotFoundException e )
        {
            String strLogString = "Could not getApplicationInfo for " + r.packageName + ": " + e.getMessage( );
            
            // Don't allow for empty version string.
            //
            if ( TextUtils.isEmpty( r.version ) )
            {
            	r.version = "-1";
            	
            	// Save the record if requested.
               	//
        		if ( persist ) database.updatePackage( r, openDatabase );
            }
            
            // Rethrown so callers can tell a missing package from a refreshed one.
            throw e;
        }
        
        // Attempt to get package info - tells us the version.
        //
        PackageInfo packageInfo;
        
        try
        {
            packageInfo = packageManager.getPackageInfo( r.packageName, PackageManager.GET_META_DATA );
        }
        catch ( NameNotFoundException e )
        {
            String strLogString = "Could not getPackageInfo for " + r.packageName + ": " + e.getMessage( );
            
            // Don't allow for empty version string.
            //
            if ( TextUtils.isEmpty( r.version ) )
            {
            	r.version = "-1";
            	
            	// Save the record if requested.
               	//
        		if ( persist ) database.updatePackage( r, openDatabase );
            }
            
            throw e;
        }

        // Both infos are needed: label and UID come from ApplicationInfo, version from
        // PackageInfo.
        if ( appInfo != null && packageInfo != null )
        {
            // Load app label.
            //
            String label = packageManager.getApplicationLabel( appInfo ).toString( );
            
        	// An empty package-manager label never replaces a stored one.
        	if ( !TextUtils.isEmpty( label ) &&
        			( TextUtils.isEmpty( r.label ) || !r.label.equals( label ) ) )
        	{
        		// Updates label
        		//
        		r.label = label;
        		requiresUpdate = true;
        	}
        	
        	// Check UID consistency.
        	//
        	if ( r.uid != appInfo.uid )
        	{
        		// A reinstalled package can get a new UID, so the stored one follows the package
        		// manager.
        		r.uid = appInfo.uid;
        		requiresUpdate = true;
        	}
        	
            // Attempt to get version info.
            //
            if ( !TextUtils.isEmpty( packageInfo.versionName ) &&
            	( TextUtils.isEmpty( r.version ) || !r.version.equals( packageInfo.versionName ) ) )
            {
            	// Updates version
        		//
            	r.version = packageInfo.versionName;
        		// An empty versionName keeps the stored version, e.g. "-1" stays "-1".
        		requiresUpdate = true;
            }
        }

       	// Save the record if anything changed and persisting was requested.
       	//
       	if ( requiresUpdate && persist ) database.updatePackage( r, openDatabase );
    }
    
    /*
     * Quietly attempt to refresh from package manager.
     */
    private final void refreshQuietly( AppRecord r )
    {
        // Attempt getting values.
        //
        try
        {
            // Used when a missing version is only a best-effort fill; failures leave the record as
            // is.
            refreshFromPackageManager( r, true );
        }
        catch ( NameNotFoundException e )
        {
        }
    }
    
	/*
	 * Persist record.
	 */
	private synchronized void persistRecord( AppRecord record )  
    {
        // Synchronized on this instance; the insert uses the current openDatabase handle.
        if ( record != null && persistEnabled )
        {
            database.insertPackage(record, openDatabase);
        }
    }

	/**
	 * Returns -1 for a null or unlisted name; for example "com.android.browser" gives 21007.
	 */
	public static int getBrowserId( String packageName )
	{
		int bucket;
		
		if ( packageName == null )
		{
			bucket = -1;
		}
		else
		{
			Integer result = browserIds.get( packageName );
			
			// Unboxes the stored Integer, or -1 when absent.
			bucket = result == null ? -1 : result;
		}
		
		return bucket;
	}

	public AppRegistry( )
	{
		// Each construction replaces the instance that getInstance returns; initialize must still
		// be called on it.
		instance = this;
	}
}
