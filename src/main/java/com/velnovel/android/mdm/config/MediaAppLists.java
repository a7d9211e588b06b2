package com.velnovel.android.mdm.config;

/**
 * Component list for grouped application slices.
 */
public final class MediaAppLists {

	// top application slices
    public final static String[] mediaPackages =
	{
		"com.google.android.youtube",
		"com.google.android.videos",
		"com.google.android.apps.maps",
		"com.google.android.street",
	    "com.google.android.voicesearch",
	    "com.google.android.apps.translate",
	    "com.google.android.apps.listen",
	    "com.sec.android.app.videoplayer",
	    "air.WatchESPN",        // ESPN
	    "net.flixster.android", // Flixster
	    "com.imdb.mobile",      // IMDb
	    "com.fandango",         // Fandango
	    "com.aol.mobile.moviefone", // Moviefone
	    "com.netflix.mediaclient",		// Netflix
	    "com.rhythmnewmedia.tvdotcom", // TV.com
	    "com.treemolabs.apps.cbsnews", // CBS News
	    "com.gotv.crackle.handset",    // Crackle
	    "com.hulu.plus",               // Hulu
	    "com.hulu.plus.jp",            // Hulu  
	    "com.HBO",                     // HBO
	    "com.playon.playonapp",        // PlayOn
	    "com.orbnetworks.android.orblive",        // OrbLive
	    "com.orbnetworks.android.orblivefreenew", // OrbLive Free
	    "com.gzero.filmon",            // FilmOn
		"com.motorola.videoplayer",		// Video Player
		"com.google.android.gallery3d", // Gallery
	    "com.mobitv.client.tmobiletvhd", // T-Mobile TV
	    "com.mobitv.client.tmobiletv",   // T-Mobile TV
	    "com.mobitv.tablet.tmobiletv",   // T-Mobile TV
	    "com.mobitv.client.mobitv",      // MobiTV
	    "com.rdio.android.ui",           // Rdio
	    "com.jangomobile.android",       // Jango
	    "com.grooveshark.android.v1",    // Grooveshark
	    "com.rhapsody",                  // Rhapsody
	    "com.avaw.luklukpro",            // Lambda Radio
	    "com.pandora.android",           // Pandora
	    "tunein.player",                 // TuneIn
	    "radiotime.player",              // TuneIn
	    "com.slacker.radio",             // Slacker
	    "com.android.DroidLivePlayer",   // ShoutCast
	    "mediau_full.player",            // DimsauM
	    "net.uloops.android_full",       // Uloops
	    "com.scannerradio",              // Scanner Radio
	    "com.audioaddict.di",            // Digitally Imported
	    "com.audioaddict.jr",            // Jazz Radio
	    "com.audioaddict.sky",           // Sky.fm
	    "com.imbc.mini",                 // iMBC
	    "com.radioin",                   // Radio.in
	    "com.stitcher.app",              // Stitcher
	    "com.airkast.espn",              // ESPN Radio
	    "com.spotify.mobile",            // Spotify
	    "com.mog"                        // mog
	};
    
    // virtual network interfaces
    public final static String[] virtualInterfaces =
	{
    	"usb0",                          // likely USB tethering
    	"wl0.1",                         // likely WiFi tethering
    	"wl0.2",                         // likely WiFi tethering
    	"wl0.3",                         // likely WiFi tethering
    	"wl0.4"                          // likely WiFi tethering
	};

    // components for streaming app slice
    public final static String[] streamingPackages =
	{
    	// Video
    	"system.media",                  // Flash
		"com.netflix.mediaclient",		 // Netflix
		"com.google.android.youtube",    // YouTube
		"com.google.android.videos",     // Google Play
        "air.WatchESPN",                 // ESPN
        "net.flixster.android",          // Flixster
        "com.imdb.mobile",               // IMDb
        "com.fandango",                  // Fandango
        "com.aol.mobile.moviefone",      // Moviefone
        "com.rhythmnewmedia.tvdotcom",   // TV.com
        "com.treemolabs.apps.cbsnews",   // CBS News
        "com.gotv.crackle.handset",      // Crackle
        "com.hulu.plus",                 // Hulu
        "com.hulu.plus.jp",              // Hulu
        "com.HBO",                       // HBO
        "com.playon.playonapp",          // PlayOn
        "com.orbnetworks.android.orblive",        // OrbLive
        "com.orbnetworks.android.orblivefreenew", // OrbLive Free
        "com.gzero.filmon",              // FilmOn
		
		// VoIP
        "com.skype.raider",              // Skype
        "com.vivox.bobsled",             // Bobsled
        "com.bobsledmessaging.android",
        
        // Music
        "com.rdio.android.ui",           // Rdio
        "com.jangomobile.android",       // Jango
        "com.grooveshark.android.v1",    // Grooveshark
        "com.rhapsody",                  // Rhapsody
        "com.avaw.luklukpro",            // Lambda Radio
        "com.pandora.android",           // Pandora
        "tunein.player",                 // TuneIn
        "radiotime.player",              // TuneIn
        "com.slacker.radio",             // Slacker
        "com.android.DroidLivePlayer",   // ShoutCast
        "mediau_full.player",            // DimsauM
        "net.uloops.android_full",       // Uloops
        "com.scannerradio",              // Scanner Radio
        "com.audioaddict.di",            // Digitally Imported
        "com.audioaddict.jr",            // Jazz Radio
        "com.audioaddict.sky",           // Sky.fm
        "com.imbc.mini",                 // iMBC
        "com.radioin",                   // Radio.in
        "com.stitcher.app",              // Stitcher
        "com.airkast.espn",              // ESPN Radio
        "com.spotify.mobile",            // Spotify
        "com.mog",                       // mog
        
        // Tablet
        "com.google.android.apps.listen",// Android Tablet
	};
    
    // tighter version of above
    public final static String[] streamingPackagesCore =
	{
    	// Video
    	"system.media",                  // Flash
		"com.netflix.mediaclient",		 // Netflix
		"com.google.android.youtube",    // YouTube
		"com.google.android.videos",     // Google Play
        "air.WatchESPN",                 // ESPN
        "net.flixster.android",          // Flixster
        "com.imdb.mobile",               // IMDb
        "com.fandango",                  // Fandango
        "com.aol.mobile.moviefone",      // Moviefone
        "com.rhythmnewmedia.tvdotcom",   // TV.com
        "com.treemolabs.apps.cbsnews",   // CBS News
        "com.gotv.crackle.handset",      // Crackle
        "com.hulu.plus",                 // Hulu
        "com.hulu.plus.jp",              // Hulu
        "com.HBO",                       // HBO
        "com.playon.playonapp",          // PlayOn
        "com.orbnetworks.android.orblive",        // OrbLive
        "com.orbnetworks.android.orblivefreenew", // OrbLive Free
        "com.gzero.filmon",              // FilmOn
	};
    
    // all known VOIP packages
    public final static String[] voipPackages =
	{
        "com.skype.raider",              // Skype
        "com.fring",                     // fring
			
		"jp.naver.line.android",         // LINE
		"com.sgiggle.production",        // Tango
        "com.viber.voip",                // Viber
        "com.kakao.talk",                // Kakao
        "com.oovoo",                     // oovoo
        "es.tid.yarn",                   // blaBlaChat
        "com.google.android.talk",       // Talk
	};

	/**
	 * Checks whether the uid is one of the two synthetic uids 21005 and 21004.
	 */
	public static boolean isSyntheticUid(int uid)
	{
        // Only 21005 and 21004 return true; every other value, including zero and negatives, falls
        // through to false.
        switch (uid)
        {
		// The two cases share one return, so their order has no effect.
		case 21005:
		case 21004:
        	return true;
        }
        return false;
    }
}
