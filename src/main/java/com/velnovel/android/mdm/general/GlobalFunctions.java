/*
 * Static helpers for the app. They compare the stored version with the installed one, test the
 * engine build tag for a flavour, probe the notification text colour, format sizes in binary
 * units, compute percentages and look up packages. The build checks share one static tag cache
 * that is filled from ProviderSettings on first use. The two size formatters share lazily built
 * format strings that carry unit labels from DataFormatter. None of this static state is
 * synchronized.
 */
package com.velnovel.android.mdm.general;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.mdm.ResourceIds;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.velnovel.android.mdm.util.ProviderSettings;

/**
 * Container for functions that are so generic, they are defined in a single
 * place.
 */

public final class GlobalFunctions {	
	private static int[] lastVersion = null, ints = null;
	/**
	 * Result of checkVersion: the three flags start false, and currentVersion stays null if the
	 * package lookup fails.
	 */
	public static final class VersionInfo {
        public boolean newInstall;
        public boolean upgradeInstall;
        public boolean significantUpgrade;
        public String currentVersion;
    }
	
	/**
	 * A null or empty stored version means a new install, and any other differing value counts as
	 * an upgrade, including a lower one. It is a significant upgrade only when the stored version
	 * is below 3.0.0, compared by major, then minor, then micro. For example, "2.9.5" is
	 * significant (2 < 3), "3.0.1" is an upgrade only, and "3.1" has two parts, so it is never
	 * significant.
	 */
	public static VersionInfo checkVersion( Context context,
	            String prefsLastVersion ) {
		VersionInfo info = new VersionInfo();
		info.newInstall = false;
		info.upgradeInstall = false;
		info.significantUpgrade = false;
		try {
	        PackageInfo packageInfo =
	                context.getPackageManager().getPackageInfo(
	                        context.getPackageName(), 0);
	        // String.valueOf turns a null versionName into the text "null" rather than leaving the
	        // field null.
	        info.currentVersion = String.valueOf( packageInfo.versionName );
        } catch ( PackageManager.NameNotFoundException e ) {
            // We shouldn't get here, but just in case do this.
            Log.e("GlobalFunctions", "Package not found. could not get version code.");
            return info;
        }

        if ( TextUtils.isEmpty( prefsLastVersion ) ) {
            info.newInstall = true;
        }
        else if ( !prefsLastVersion.equals( info.currentVersion ) ) {
            info.upgradeInstall = true;

            String[] lastVersionNums = prefsLastVersion.split("\\.");
            String[] significantVersionNums = "3.0.0".split("\\.");
            if( lastVersionNums != null && lastVersionNums.length >= 3 &&
            		significantVersionNums != null && significantVersionNums.length >= 3 ) {
            	// A part that is not a plain integer, such as "0-beta", makes parseInt throw
            	// NumberFormatException out of this method.
            	int lastMajor = Integer.parseInt(lastVersionNums[0]);
            	int lastMinor = Integer.parseInt(lastVersionNums[1]);
            	int lastMicro = Integer.parseInt(lastVersionNums[2]);
            	int significantMajor = Integer.parseInt(significantVersionNums[0]);
            	int significantMinor = Integer.parseInt(significantVersionNums[1]);
            	int significantMicro = Integer.parseInt(significantVersionNums[2]);
            	if( lastMajor < significantMajor ||
            			( lastMajor == significantMajor && lastMinor < significantMinor) ||
            			( lastMajor == significantMajor && lastMinor == significantMinor &&
            				lastMicro < significantMicro ) ) {
            		info.significantUpgrade = true;
            	}
            }
        }
        
        return info;
	}
	
	/**
	 * Shared by every build check below. A null lookup result leaves it null, so the next call
	 * queries ProviderSettings again; a non-null tag is kept for the life of the process.
	 */
	private static String buildTagCache = null;
	/**
	 * Matching is a case-sensitive substring search, so the tag must contain "anatole" in lower
	 * case.
	 */
	public static boolean isAnatoleBuild(ContentResolver resolver){
		if (buildTagCache == null)
			buildTagCache = ProviderSettings.getEngineBuildTag(resolver);

		if(!TextUtils.isEmpty(buildTagCache) && buildTagCache.contains("anatole"))
			return true;
		else
			return false;
	}

	public static boolean isAtcBuild(ContentResolver resolver) {
		PersistentLog.logDebug("GlobalFunctions", "buildTag 1: "+buildTagCache);
		if (buildTagCache == null)
			buildTagCache = ProviderSettings.getEngineBuildTag(resolver);
		PersistentLog.logDebug("GlobalFunctions", "buildTag 2: "+buildTagCache);
		
		if(!TextUtils.isEmpty(buildTagCache) && buildTagCache.contains("ATC"))
			return true;
		else
			return false;
	}

	public static boolean isTtsBuild(ContentResolver resolver) {
		if (buildTagCache == null)
			buildTagCache = ProviderSettings.getEngineBuildTag(resolver);

		if(!TextUtils.isEmpty(buildTagCache) && buildTagCache.contains("TTS"))
			return true;
		else
			return false;
	}

	public static boolean isMtsBuild(ContentResolver resolver){
		if (buildTagCache == null)
			buildTagCache = ProviderSettings.getEngineBuildTag(resolver);

		if(!TextUtils.isEmpty(buildTagCache) && buildTagCache.contains("MTS"))
			return true;
		else
			return false;
	}
	
	/**
	 * A null or empty tag counts as generic. Any tag containing "amazon", "samsung" or the
	 * substring "du" anywhere returns false.
	 */
	public static boolean isGenericBuild(ContentResolver resolver){
		if (buildTagCache == null)
			buildTagCache = ProviderSettings.getEngineBuildTag(resolver);

		if(!TextUtils.isEmpty(buildTagCache)
				&& (buildTagCache.contains("amazon")
				|| buildTagCache.contains("samsung") || buildTagCache.contains("du"))){
			return false;
		}
		else
			return true;
	}
	
	/**
	 * @return false
	 */
	public static boolean alwaysFalse() {
		return false;
	}
	
	/**
	 * Builds a throwaway notification with the legacy setLatestEventInfo API and inflates its
	 * content view into a scratch LinearLayout. It then reads the colour of the TextView that
	 * shows the sample title. Any exception during this probe is swallowed.
	 */
	public static int getTextColor(Context context) {
		int textColor = -1;
		
        try {
            Notification notification = new Notification();
            notification.setLatestEventInfo(context, "SOME_SAMPLE_TEXT",
                    "Utest", null);

            LinearLayout group = new LinearLayout(context);
            ViewGroup event = (ViewGroup) notification.contentView.apply(
                                context, group);

            textColor = GlobalFunctions.findTextColor(event);
            group.removeAllViews();

        } catch (Exception e) {
        }

        // -1 means no matching TextView was found; any negative result is replaced by the fallback
        // colour from ResourceIds.
        if (textColor < 0) {
            textColor = ResourceIds.MiscIds.fallbackTextColor;
        }
		
		return textColor;
	}
	
    /**
     * Searches children in order for a TextView whose text equals the sample title. At the first
     * child ViewGroup it returns that subtree's result, so later siblings are not examined. -1
     * means not found or no colour list.
     */
    private static int findTextColor(ViewGroup group) {
        int result = -1;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                TextView tv = (TextView) group.getChildAt(i);
                if ("SOME_SAMPLE_TEXT".equals(tv.getText().toString())) {
                    result = tv.getTextColors() != null ? tv.getTextColors().getDefaultColor() : -1;

                    return result;
                }

            } else if (group.getChildAt(i) instanceof ViewGroup)
                return GlobalFunctions.findTextColor((ViewGroup) group.getChildAt(i));
        }

        return result;
    }
    
    /** Cached number formats with unit labels. */
    private static String mbFormatWhole = null, gbFormatWhole = null, tbFormatWhole = null,
    	mbFormatDecimal = null, gbFormatDecimal = null, tbFormatDecimal = null;

    /** Configure bytes display.
     **/
    public static String formatBytes(Context context, long bytes) {
    	/* Below 1 GiB the unit formatter does the work. GiB and TiB values
    	 * get two decimal places unless they are only just above a whole
    	 * unit, then none.
    	 */

    	try {
    		//Look at each unit of computer storage.
    		if (bytes < Math.pow(2, 20))
    			return DataFormatter.formatSize(context, bytes);
    		else if (bytes < Math.pow(2, 30))
    			return DataFormatter.formatSize(context, bytes);
    		else if (bytes < Math.pow(2, 40)) {
    			// The GiB format strings are rebuilt on every call here, which also replaces the
    			// cached ones that formatMegabytesText reuses.
    			gbFormatWhole = "%.0f " + DataFormatter.getUnitLabel(context, DataFormatter.Gibibyte);
       			gbFormatDecimal = "%.2f " + DataFormatter.getUnitLabel(context, DataFormatter.Gibibyte);
    			// For example, 1610612736 bytes (1.5 GiB) leaves 536870912 within the unit, at
    			// least the threshold, so two decimals give 1.50. Exactly 1073741824 leaves 0 and
    			// prints 1. The unit label follows either way.
    			return String.format(isNearUnitBoundary(bytes, "gb") ? gbFormatDecimal : gbFormatWhole, bytes / Math.pow(2, 30));
    		} else {
    			tbFormatWhole = "%.0f " + DataFormatter.getUnitLabel(context, DataFormatter.Tebibyte);
       			tbFormatDecimal = "%.2f " + DataFormatter.getUnitLabel(context, DataFormatter.Tebibyte);
    			// Same rule as the GiB branch, with 2^40 bytes as the unit.
    			return String.format(isNearUnitBoundary(bytes, "tb") ? tbFormatDecimal : tbFormatWhole, bytes / Math.pow(2, 40));
    		}
    	} catch (Exception ex) {
    		// On any exception the error is logged and a fixed placeholder string is returned
    		// instead of a size.
    		Log.e("GlobalFunctions", "in getBytesDisplay");
    		Log.e("GlobalFunctions", ex.getMessage());
    	}

    	return "aggghhhh";
    }
    
    /**
     * Takes the remainder of bytes within one unit and compares it with a threshold of about 0.5%
     * of that unit, e.g. 5368709 of 1073741824 for "gb". Unit names other than "mb", "gb" and "tb"
     * return false.
     */
    private static boolean isNearUnitBoundary(long bytes, String unit) {
    	if (unit.equals("mb"))
    		return bytes - (bytes / (int)Math.pow(2, 20)) * ((int)Math.pow(2, 20)) >= 5242;
    	if (unit.equals("gb"))
    		return bytes - (bytes / (int)Math.pow(2, 30)) * ((int)Math.pow(2, 30)) >= 5368709;
    	if (unit.equals("tb"))
    		return bytes - (bytes / (long)Math.pow(2, 40)) * ((long)Math.pow(2, 40)) >= 5497558016l;
    	return false;
    }
    
    /**
     * Fixed string "0.1", which UiConstants.TEXT_PREFIX also embeds.
     */
    public static String getVersionString() {
    	final String VERSION_STRING = "0.1";
    	
    	return VERSION_STRING;
    }
    
    /**
     * Multiplies before dividing, in long arithmetic, so truncation happens once: percentOf(199,
     * 50) = 9950 / 100 = 99.
     */
    public static long percentOf(long of, int percent) {
    	return percent * of / 100;
    } //.percentOf

    /**
     * Any package name the PackageManager cannot resolve yields false. The returned info is
     * discarded, so the flag only affects the lookup.
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
    	PackageManager m = context.getPackageManager();
		try {
			m.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
    } //.isPackageInstalled

    /**
     * Text ending in " MB" is scaled by 2^20. Anything else is read up to " GB" and scaled by
     * 2^30, so a bare "2" means 2 GiB. The cast truncates fractional bytes, and non-numeric text
     * throws NumberFormatException.
     */
    public static String formatMegabytesText(Context context, String mb) {
    	long bytes = (long)(mb.endsWith(" MB")
    			? Double.parseDouble(mb.split(" MB")[0]) * (1<<20)
    			: Double.parseDouble(mb.split(" GB")[0]) * (1<<30));
    	
    	String result = "";
    	context.getResources();
    	
    	// For example, "512 MB" gives 536870912 bytes with no remainder, so it prints 512 with no
    	// decimals, while "1.5 MB" gives 1572864 and prints 1.50. The MiB label follows.
    	if (bytes < (1<<30)) {
    		if (mbFormatWhole == null) mbFormatWhole = "%.0f " + DataFormatter.getUnitLabel(context, DataFormatter.Mebibyte);
        	if (mbFormatDecimal == null) mbFormatDecimal = "%.2f " + DataFormatter.getUnitLabel(context, DataFormatter.Mebibyte);
        	
    		result = String.format((bytes - (bytes / (1<<20)) * (1<<20)) == 0 ? mbFormatWhole : mbFormatDecimal, bytes / ((double)(1<<20)));
    	} else {
    		// These are built only while still null, so they may hold strings that formatBytes set
    		// last.
    		if (gbFormatWhole == null) gbFormatWhole = "%.0f " + DataFormatter.getUnitLabel(context, DataFormatter.Gibibyte);
    		if (gbFormatDecimal == null) gbFormatDecimal = "%.2f " + DataFormatter.getUnitLabel(context, DataFormatter.Gibibyte);
    		
    		// For example, "1.5 GB" gives 1610612736 bytes and prints 1.50, while "1024 MB" lands
    		// here as exactly 2^30 and prints 1. The GiB label follows.
    		result = String.format((bytes - (bytes / (1<<30)) * (1<<30)) == 0 ? gbFormatWhole : gbFormatDecimal, bytes / ((double)(1<<30)));
    	}
    	
    	return result;
    } //.formatMegabytesText
}
