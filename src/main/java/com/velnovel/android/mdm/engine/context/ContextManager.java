/*
 * Tracks the device's connectivity context as a process-wide singleton whose state sits almost
 * entirely in static fields: the active interface (Wi-Fi, mobile or roaming), the SIM subscriber
 * and phone number, SIM and serving-network MCC/MNC, the matched operator and plan, and the active
 * Wi-Fi hotspot. getInstance seeds this state once from system services and the context database.
 * After that, each connectivity change goes through updateConnectivity, which holds a wake lock,
 * runs refreshState and broadcasts that the change was handled. refreshState reads telephony data
 * and reconciles it with stored values through updateSimOperator and updateSubscriber. It then
 * finds or creates operator rows through queryPlanCursor, classifies the Wi-Fi hotspot, and passes
 * the results to plan statistics, the rule engine interface and the service. The static getters
 * only return meaningful values after getInstance has run, because the system services and
 * database handle are set only there.
 */
package com.velnovel.android.mdm.engine.context;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velnovel.android.mdm.general.PersistentLog;
import com.velnovel.android.mdm.general.UiConstants;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.config.CarrierTypes;
import com.velnovel.android.mdm.engine.KEInterface;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.database.DatabaseHelper;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.http.HttpRequest;
import com.velnovel.android.mdm.engine.http.HttpResult;
import com.velnovel.android.mdm.engine.http.bookmark.EngineBootstrap;
import com.velnovel.android.mdm.util.ProviderSettings;
import com.velnovel.android.mdm.util.UpdateCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextManager
{
    /**
     * Singleton created lazily by getInstance and dropped by reset, so the next getInstance call
     * builds and seeds a fresh one.
     */
    private static ContextManager mInstance = null;

    /**
     * When its overridden flag is set, refreshState treats the device as connected over Wi-Fi and
     * uses the override's bssid, ssid and isPublic in place of the live Wi-Fi values.
     */
    private static WifiOverride mWifiOverride = null;

    /**
     * When enabled, its networkType replaces the type reported by TelephonyManager before the
     * switch in refreshState normalises it.
     */
    private static NetworkTypeOverride mNetworkOverride = null;

    /**
     * connectivityType passed to the latest refreshState; the value 1 makes the saved network type
     * the immediate one rather than the highest-ranked one.
     */
    private static int lastInterfaceType = 0;

    private static WifiManager mWifiManager = null;

    /**
     * In-memory subscriber id, null until updateSubscriber first loads it from the database; "-1"
     * means no subscriber is known.
     */
    private static String mSubscriberId = null;

    /**
     * In-memory phone number, loaded the same way as the subscriber id and set to "-1" when
     * nothing is stored.
     */
    private static String mPhoneNumber = null;

    /**
     * Number given to setPhoneNumber; the next refreshState uses it once in place of the database
     * lookup and then clears it.
     */
    private static String pendingPhoneNumber = null;

    private static Context mContext = null;

    private static DatabaseManager mDatabase = null;

    private static ConnectivityManager mConnectivityManager = null;

    private static TelephonyManager mTelephonyManager = null;

    /**
     * Raw network type from the override or TelephonyManager, kept even when the switch in
     * refreshState does not recognise it.
     */
    private static int lastNetworkType = -1;

    /**
     * Normalised network type, in which any type not listed in refreshState's switch becomes
     * NETWORK_TYPE_UNKNOWN.
     */
    private static int mNetworkTypeIndex = -1;
    
    /**
     * Highest-priority type seen so far according to networkTypePriority; it only moves up through
     * pick and goes back to -1 only in reset.
     */
    private static int mNetworkTypeRank = -1;

    /**
     * SIM MCC set by updateSimOperator, "0" when neither the SIM nor the database gives one.
     */
    private static String mMcc;

    private static String mMnc;
    
    /**
     * Serving network MCC and MNC parsed in each refreshState; both start at "0" and stay "0" when
     * the operator string is not 4 to 6 digits.
     */
    private static String networkMcc = "0";

    private static String networkMnc = "0";

    /**
     * Interface the device is using now; getInterfaceCode maps it to a code and its ordinal is
     * stored as "active_interface".
     */
    private static UiConstants.NetworkType mCurrentInterface = UiConstants.NetworkType.MOBILE;

    /**
     * Roaming state decided from the mobile operator row, kept up to date even while the device is
     * on Wi-Fi.
     */
    private static UiConstants.NetworkType mRoamingInterface = UiConstants.NetworkType.MOBILE;

    /**
     * Database id of the current hotspot, or -1 when none is matched; it is passed to the
     * connection stats and plan statistics.
     */
    private static int mActiveWifiId = -1;

    private static boolean mActiveWifiPublic = false;

    /**
     * Hotspot id and public flag from the previous refresh; they are the fallback when no hotspot
     * is found, and an unchanged id skips a repeat public-Wi-Fi test.
     */
    private static int lastWifiId = -1;

    private static boolean lastWifiPublic = false;

    /**
     * Plan id from the operator row for the current interface; -1 when there is no row, the
     * operator is unknown or there is no data connection.
     */
    private static int mActivePlanId = -1;

    private static int mOperatorId = -1;

    /**
     * Plan (column 1) and secondary (column 0) ids from the last mobile operator row whose
     * positive value differed from the cached one.
     */
    private static int mCachedPlanId = -1;

    private static int mCachedSecondaryId = -1;

    /**
     * Plan id remembered from Wi-Fi refreshes, and from mobile refreshes when a Wi-Fi plan exists.
     */
    private static int mLastActivePlanId = -1;

    /**
     * Starts as true and is replaced with the telephony roaming flag once getInstance or
     * refreshState reads it.
     */
    private static boolean mRoaming = true;

    /**
     * Static and not cleared by reset, so updateCheckInSims runs only on the first
     * updateConnectivity call in the process.
     */
    private static boolean firstRun = true;
    
    private boolean isConnected = false;
    MdmService mService = null;
    EngineBootstrap mConnectionStats = null;

    /**
     * Writes the static fields through this; getInstance fills them right after construction, so a
     * ContextManager built directly has no services.
     */
    public ContextManager()
    {
        this.mConnectivityManager = null;
        this.mWifiManager = null;
        this.mContext = null;
        this.mActivePlanId = -1;
    }
    
    /**
     * Returns the ContextManager instance, creating and initialising it on first use.
     * @return the shared ContextManager
     */
    public static ContextManager getInstance(Context context)
    {
        // No synchronisation: two threads calling at once could each build an instance. Only the
        // context passed on the first call is kept.
        if (ContextManager.mInstance == null)
        {
            ContextManager.mInstance = new ContextManager();
            ContextManager.mContext = context;
            mInstance.mService = MdmService.getInstance();
            mInstance.mConnectionStats = EngineBootstrap.getInstance();
            ContextManager.mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ContextManager.mTelephonyManager = (TelephonyManager)ContextManager.mContext.getSystemService(Context.TELEPHONY_SERVICE);
            ContextManager.mWifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
            ContextManager.mDatabase = DatabaseManager.getInstance();

            // Stays "mobile" when there is no active network; otherwise resolveNetworkType may
            // turn any reported name into "WIFI".
            String interfaceType = "mobile";
            NetworkInfo activeNetworkInfo = mInstance.mConnectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
            {
                // A sync is requested only when some network is active.
                PlanStatsManager.getInstance(context).setSyncRequested(true);
                interfaceType = ContextManager.resolveNetworkType(activeNetworkInfo.getTypeName());
            }
            else
            {
                PlanStatsManager.getInstance(context).setSyncRequested(false);
            }

            if (ContextManager.mTelephonyManager != null)
            {
                // Runs before the device id checks so the SIM MCC/MNC and carrier type are in
                // place early.
                ContextManager.updateSimOperator(ContextManager.mTelephonyManager.getSimOperator());
            }
            
            String deviceId = ContextManager.mTelephonyManager.getDeviceId();
            if (deviceId == null)
                deviceId = "";
                
            String oldDeviceId = mDatabase.getContextValue("device_id");
            if (oldDeviceId == null)
                oldDeviceId = "";

            // The first pattern finds any character that is not an ASCII letter or digit.
            Pattern specialCharPattern = Pattern.compile("[^a-zA-Z0-9]");
            Matcher matcher = specialCharPattern.matcher(deviceId);
            boolean containsSpecialCharacter = matcher.find();
            
            // A device id is only usable if it has no special characters and is not all zeros
            boolean isDeviceIdZero = false;
            // The second pattern looks for a letter or a non-zero digit, so the flag is true for
            // "000000" (no match) and for "35-ab" (special character), and false for "35ab".
            specialCharPattern = Pattern.compile("[a-zA-Z1-9]");
            matcher = specialCharPattern.matcher(deviceId);
            isDeviceIdZero = containsSpecialCharacter || !matcher.find();
                
            // A stored id that is neither empty nor "-1" and differs from a new usable id marks
            // the stored hardware identifiers as "-1" and generates a new GUID. On the first run
            // the stored id is empty, so this step is skipped.
            if ((!TextUtils.isEmpty(oldDeviceId)) && (!oldDeviceId.equals("-1")) && (!deviceId.equals(oldDeviceId)) && 
                    (!TextUtils.isEmpty(deviceId)) && (isDeviceIdZero == false))
            {
                mDatabase.setContextValue("device_imei", "-1");
                mDatabase.setContextValue("device_wifi_mac_addr", "-1");
                mDatabase.setContextValue("device_android_id", "-1");
              
              String localGUId = DatabaseHelper.generateGuid(mContext);
              if (!TextUtils.isEmpty(localGUId))
              {
                  mDatabase.setContextValue("guid", localGUId);
              }
            }
            // A usable device id that differs from the stored one is saved, the first time
            // included, so the check above compares against it on later starts.
            if ((!deviceId.equals(oldDeviceId)) && (!TextUtils.isEmpty(deviceId)) && (isDeviceIdZero == false))
            {
                mDatabase.setContextValue("device_id", deviceId);
            }

            ContextManager.mRoaming = ContextManager.mTelephonyManager.isNetworkRoaming();
            // The "roaming_fudge" context flag forces roaming whatever telephony reports;
            // refreshState applies the same rule.
            if (ContextManager.mDatabase.getContextValueBool("roaming_fudge"))
            {
                ContextManager.mRoaming = true;
            }

            // Case-sensitive match on the resolved name; anything but "WIFI" falls back to roaming
            // or mobile.
            if (interfaceType.equals("WIFI"))
            {
                ContextManager.mCurrentInterface = UiConstants.NetworkType.WIFI;
            }
            else if (ContextManager.mRoaming)
            {
                ContextManager.mCurrentInterface = UiConstants.NetworkType.ROAMING;
            }
            else
            {
                ContextManager.mCurrentInterface = UiConstants.NetworkType.MOBILE;
            }

            ContextManager.mDatabase.setContextIntValue("active_interface", ContextManager.mCurrentInterface.ordinal());

            // Default to no active overrides
            ContextManager.mWifiOverride = mInstance.new WifiOverride();
            // Both overrides start disabled, so refreshState uses live Wi-Fi and telephony values
            // until something sets them.
            ContextManager.mWifiOverride.overridden = false;
            ContextManager.mWifiOverride.bssid = "";
            ContextManager.mWifiOverride.ssid = "";
            ContextManager.mWifiOverride.isPublic = false;

            ContextManager.mNetworkOverride = mInstance.new NetworkTypeOverride();
            ContextManager.mNetworkOverride.enabled = false;
            ContextManager.mNetworkOverride.networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        
        return ContextManager.mInstance;
    }
    
    public static Context getContext()
    {
        return ContextManager.mContext;
    }
    
    /**
     * Clears the singleton, its service references and most identity and network fields, so the
     * next getInstance reinitialises. Fields not set here, such as the overrides, SIM MCC/MNC,
     * current interface, cached plan ids, Wi-Fi ids and firstRun, keep their values.
     */
    public final void reset()
    {
        mService = null;
        mConnectionStats = null;
        this.isConnected = false;
        this.mSubscriberId = null;
        this.mPhoneNumber = null;
        this.lastNetworkType = -1;
        this.mNetworkTypeIndex = -1;
        this.mNetworkTypeRank = -1;
        this.mActivePlanId = -1;
        this.mContext = null;
        this.mDatabase = null;
        this.mConnectivityManager = null;
        this.mWifiManager = null;
        this.mInstance = null;
        this.mRoaming = true;
        this.networkMcc = "0";
        this.networkMnc = "0";
    }

    public static String getMacAddress2()
    {
        // mWifiManager is only set by getInstance and cleared by reset.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }
    
    public static String getMcc()
    {
        return ContextManager.mMcc;
    }
    
    public static String getMnc()
    {
        return ContextManager.mMnc;
    }
    
    public static String getNetworkMcc()
    {
        return ContextManager.networkMcc;
    }

    public static String getNetworkMnc()
    {
        return ContextManager.networkMnc;
    }

    public static UiConstants.NetworkType getCurrentInterface()
    {
        return ContextManager.mCurrentInterface;
    }

    public static UiConstants.NetworkType getRoamingInterface()
    {
        return ContextManager.mRoamingInterface;
    }

    public static int getActivePlanId()
    {
        return ContextManager.mActivePlanId;
    }
    
    public static int getCachedPlanId()
    {
        return ContextManager.mCachedPlanId;
    }

    public static int getLastActivePlanId()
    {
        return ContextManager.mLastActivePlanId;
    }

    public static String getSubscriberId()
    {
    	// Falls back to the stored subscriber id when updateSubscriber has not yet set one in
    	// memory, and fetches the database handle if reset cleared it; the result can be null.
    	String subscriberId = mSubscriberId;
    	if(subscriberId == null)
    	{
    		if(mDatabase == null)
    			mDatabase = DatabaseManager.getInstance();
    		
    		if(mDatabase != null)
    			subscriberId = mDatabase.getStoredSubscriberId();
    		else
    			subscriberId = null;
    	}
        
    	return subscriberId;
    }

    public static int getOperatorId()
    {
        return ContextManager.mOperatorId;
    }

    public static String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    final public void setPhoneNumber(String phoneNumber)
    {
        // The sanitised number is stored as pending and used by the refresh this call starts, with
        // connectivityType 1 and no plan whose rules are reset.
        ContextManager.pendingPhoneNumber = DatabaseManager.sanitizePhoneNumber(phoneNumber);
        this.updateConnectivity(-1, 1, false);
    }

    public static int getNetworkTypeIndex()
    {
        return ContextManager.mNetworkTypeIndex;
    }

    public static int getActiveWifiId()
    {
        return ContextManager.mActiveWifiId;
    }

    public static boolean isActiveWifiPublic()
    {
        return ContextManager.mActiveWifiPublic;
    }

    /** 
     * Refreshes the connectivity state and broadcasts that the change has been handled.
     * @param cyclePlanId - plan whose rule execution is reset, or -1
     * @param connectivityType - type of the connectivity change
     * @param resetUsage - passed on to the plan statistics update
     **/
    final synchronized public int updateConnectivity(int cyclePlanId, int connectivityType, boolean resetUsage)
    {
        // The wake lock covers the refresh and the broadcast and is released in finally even if
        // refreshState throws.
        ReporterWakeLock.acquire();
        int success = 0;
        try
        {
            // refreshState returns -1 when on Wi-Fi no hotspot could be matched and none was known
            // before; otherwise 0.
            success = this.refreshState(cyclePlanId, connectivityType, resetUsage);
            
            // Needs refreshState to have run first so the SIM MCC/MNC and phone number are
            // current.
            if (firstRun)
            {
                mDatabase.updateCheckInSims(ContextManager.mMcc, ContextManager.mMnc, ContextManager.mPhoneNumber);
                firstRun = false;
            }

            // Sent after every refresh, including one that returned -1.
            Intent i = new Intent();
            i.setAction("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED");
            mService.sendBroadcast(i);
        }
        finally
        {            
            ReporterWakeLock.release();
        }
        
        return success;
        
    }

    // -------------------------------------------------------------------------
    // Update Methods
    // -------------------------------------------------------------------------

    /**
     * Determines the active interface, subscriber, operator and plan and records them.
     *
     * @return 0 on success, -1 if a Wi-Fi connection could not be matched to a hotspot
     */
    private int refreshState(int cyclePlanId, int connectivityType, boolean resetUsage)
    {
        // Recorded before anything else so the network-type choice near the end of this method
        // sees the current connectivityType.
        lastInterfaceType = connectivityType;
        
        NetworkInfo activeNetwork = this.mConnectivityManager.getActiveNetworkInfo();
        String reportedInterface;
        String currentInterface;
        int operatorCode = -1;
        int planCode = -1;
        String simSubId;
        int simNetType;
        int networkTypeImmediate;
        String simNumber;
        String phoneNumberLocal;
    	
    	MdmService mdmService = MdmService.getInstance();

        // A null subscriber id is read as "no SIM", which forces an unknown network type unless
        // the override is on.
        simSubId = this.mTelephonyManager.getSubscriberId();
        if (ContextManager.mNetworkOverride.enabled)
        {
            simNetType = ContextManager.mNetworkOverride.networkType;
        }
        else if (simSubId != null)
        {
            simNetType = this.mTelephonyManager.getNetworkType();
        }
        else // No sim
        {
            simNetType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        // Recognised types pass through unchanged; any other value, including a new platform type,
        // is logged and treated as NETWORK_TYPE_UNKNOWN.
        switch (simNetType)
        {

            case TelephonyManager.NETWORK_TYPE_1xRTT:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_1xRTT;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_CDMA:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_CDMA;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_EDGE;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_EVDO_0;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_EVDO_A;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_GPRS:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_GPRS;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_HSDPA;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPA:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_HSPA;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_HSUPA;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_UMTS;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_EHRPD;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_EVDO_B;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_HSPAP;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_IDEN:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_IDEN;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_LTE;
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            {
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                break;
            }
            default:
                Log.w("ContextManager", String.format("TelephonyManager network type [%d] not recognised", simNetType));
                networkTypeImmediate = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                break;
        }
        mNetworkTypeIndex = networkTypeImmediate;
        
        // Keep the highest priority network type seen so far
        mNetworkTypeRank = ContextManager.pick(mNetworkTypeRank, mNetworkTypeIndex);

        lastNetworkType = simNetType;

        // With no known network type and no active network, the subscriber is treated as absent
        // ("0").
        if(simNetType == TelephonyManager.NETWORK_TYPE_UNKNOWN && activeNetwork == null)
        {
            simSubId = "0";
        }
        
        // No subscriber id is used on CDMA family networks
        if(TextUtils.isEmpty(simSubId) || lastNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT || lastNetworkType == TelephonyManager.NETWORK_TYPE_CDMA
            || lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0 || lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A
            || lastNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B)
        {
        	simSubId = "0";
        }
        
        // Replace a non-numeric last character with 0
        int position = simSubId.length() - 1;
        int number = Character.getNumericValue(simSubId.charAt(position));
        if (number > 9 || number < 0)
        {
            simSubId = simSubId.substring(0, simSubId.length()-1);
            simSubId +="0";
        }
        simSubId = DatabaseManager.sanitizeSubscriberId(simSubId);

        // An empty line number becomes "0"; real numbers are normalised, while the markers "0" and
        // "-1" are kept as they are.
        simNumber = this.mTelephonyManager.getLine1Number();
        if (TextUtils.isEmpty(simNumber))
        {
            simNumber = "0";
        }
        else if (!simNumber.equals("0") &&
                 !simNumber.equals("-1"))
        {
            simNumber = ProviderSettings.normalizeNumber(simNumber);
        }
        simNumber = DatabaseManager.sanitizePhoneNumber(simNumber);

        // Refreshes the SIM MCC/MNC before the phone number lookup, which is keyed on them.
        this.updateSimOperator(this.mTelephonyManager.getSimOperator());
        
        // A pending number from setPhoneNumber wins over the lookup and is cleared so later
        // refreshes do not reuse it.
        phoneNumberLocal = ContextManager.pendingPhoneNumber;
        if (phoneNumberLocal != null)
        {
            // use passed phone number and kill pending
            ContextManager.pendingPhoneNumber = null;
        }
        else
        {
            // use local lookup
            phoneNumberLocal = mDatabase.lookupPhoneNumber(simSubId, ContextManager.mMcc, ContextManager.mMnc);
        }

        // Use the stored number when the SIM reports none, otherwise use the SIM's number
        if (!TextUtils.isEmpty(phoneNumberLocal) && !phoneNumberLocal.equals("0") && !phoneNumberLocal.equals("-1")
                && ("0".equals(simNumber) || "-1".equals(simNumber)))
        {
            mDatabase.setContextValue("phone_number", phoneNumberLocal);
            mDatabase.updatePhoneNumber(phoneNumberLocal);
        }
        else
        {
            phoneNumberLocal = simNumber;
        }

        this.updateSimOperator(this.mTelephonyManager.getSimOperator());

        try
        {
            // Exceptions are only logged, so a failed subscriber update does not stop plan and
            // interface detection.
            ContextManager.updateSubscriber(simSubId, phoneNumberLocal);
        }
        catch (Exception e1)
        {
            Log.e("ContextManager","Could not checkForValidPlan: " + e1.getMessage());
        }
        
        try
        {
           // add sim info to database if missing
            if (!simSubId.equals("-1"))
            {
            		// These are the values left in memory after updateSubscriber, so a SIM record
            		// is added for the current subscriber when none exists for this MCC/MNC and
            		// number.
            		String oldSimSubId = mSubscriberId;
            		String oldSimNumber = mPhoneNumber;
            		String tempMcc = ContextManager.mMcc;
            		String tempMnc = ContextManager.mMnc;
                if (!mDatabase.hasSimRecord(tempMcc, tempMnc, oldSimNumber))
                {
                    mDatabase.addSimRecord(oldSimSubId, oldSimNumber, tempMcc, tempMnc);
                }
                // SIM details are only updated when both MCC and MNC are known (not "0").
                if (!ContextManager.mMcc.equals("0") && !ContextManager.mMnc.equals("0"))
                {
                    mDatabase.updateSimDetails(simSubId, phoneNumberLocal, ContextManager.mMcc, ContextManager.mMnc);
                }
            }
        }
        catch(Exception e2)
        {
            Log.e("ContextManager","Could not checkForMissingDetails: " + e2.getMessage());
        }
        
        // check to see if database has entries that need to be checked in
        if (mDatabase.hasCheckIns())
        {
            Intent i = new Intent();
            i.setAction("com.velnovel.android.mdm.REPORTER_CHECK_IN");
            mContext.sendBroadcast(i);
        }
        
        try
        {
            // Plans are refreshed for the subscriber chosen by updateSubscriber; failures are only
            // logged.
            mDatabase.refreshPlans(mSubscriberId);
        }
        catch(Exception e2)
        {
            Log.e("ContextManager","Could not expirePlans: " + e2.getMessage());
        }       

        // An active Wi-Fi override counts as Wi-Fi even with no active network; no active network
        // at all is reported as "mobile" and clears the sync request.
        if (mWifiOverride.overridden)
        {
            PlanStatsManager.getInstance(mContext).setSyncRequested(true);
            reportedInterface = "WIFI";
        }
        else if (activeNetwork == null)
        {
            PlanStatsManager.getInstance(mContext).setSyncRequested(false);
            reportedInterface = "mobile";
        }
        else
        {
            PlanStatsManager.getInstance(mContext).setSyncRequested(true);
            reportedInterface = ContextManager.resolveNetworkType(activeNetwork.getTypeName());
        }

        TelephonyManager telephonyManager = mTelephonyManager;

        // check network availability
        boolean hasNetwork = false;
        // With the override on, the device counts as having a network without consulting
        // ConnectivityManager.
        if (mWifiOverride.overridden || (activeNetwork != null && activeNetwork.isConnected()))
            hasNetwork = true;
        
        // WiMax usage is recorded against the mobile interface
        currentInterface = reportedInterface;
        // WiMax is looked up as mobile, while reportedInterface keeps the original name for the
        // plan statistics update.
        if(currentInterface.equalsIgnoreCase("WiMax"))
        {
            currentInterface = "mobile";
        }
        
        // The roaming flag is read again on every refresh; "roaming_fudge" still forces it.
        mRoaming = telephonyManager.isNetworkRoaming();
        if (ContextManager.mDatabase.getContextValueBool("roaming_fudge"))
        {
            mRoaming = true;
        }

        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        ContextManager.networkMcc = "0";
        ContextManager.networkMnc = "0";
        // Only all-digit strings of 4 to 6 characters are split: "310260" gives MCC "310" and MNC
        // "260", "3102" gives "310" and "2"; anything else leaves both at "0".
        String simOperatorNumerical = telephonyManager.getNetworkOperator().trim();
        int len = -1;
        if (!TextUtils.isEmpty(simOperatorNumerical) && TextUtils.isDigitsOnly(simOperatorNumerical))
        {
            len = simOperatorNumerical.length();
        }
        if ((4 == len) || (5 == len) || (6 == len))
        {
            ContextManager.networkMcc = simOperatorNumerical.substring(0, 3);
            ContextManager.networkMnc = simOperatorNumerical.substring(3, len);
        }
        /* CDMA hack */
        int phoneType = telephonyManager.getPhoneType();
        int networkType = lastNetworkType;
        boolean hackCdma =  (TelephonyManager.PHONE_TYPE_CDMA == phoneType) && 
            (TelephonyManager.NETWORK_TYPE_1xRTT == networkType || TelephonyManager.NETWORK_TYPE_CDMA == networkType || TelephonyManager.NETWORK_TYPE_EVDO_0 == networkType || TelephonyManager.NETWORK_TYPE_EVDO_A == networkType || TelephonyManager.NETWORK_TYPE_EVDO_B == networkType || TelephonyManager.NETWORK_TYPE_EHRPD == networkType); 
        if (hackCdma)
        {
            ContextManager.networkMnc = "0";
        }
        // Unknown means no network MCC or MNC, a mobile interface and no connection; plan ids from
        // the rows are then not trusted.
        boolean operatorIsUnknown = ("0".equalsIgnoreCase(ContextManager.networkMcc) && "0".equalsIgnoreCase(ContextManager.networkMnc) && currentInterface.equalsIgnoreCase("mobile") && !hasNetwork);
        // Fetch the mobile operator first as it provides the roaming state
        Cursor planCursor = ContextManager.queryPlanCursor("mobile",
                                                           ContextManager.networkMcc,
                                                           ContextManager.networkMnc,
                                                           ContextManager.mSubscriberId,
                                                           networkOperatorName,
                                                           networkCountryIso,
                                                           ContextManager.mRoaming);
        // Column 1 holds the plan id and column 0 the secondary (operator) id, as read here and in
        // the second lookup below.
        if (planCursor != null && planCursor.moveToFirst())
        {
            int _rpcId = planCursor.getInt(1);
            int _rpcPassCol = planCursor.getInt(0);
            // The cache changes only when a positive id differs from the cached one; with an
            // unknown operator the stored home plan for mobile is used instead and the secondary
            // id is cleared.
            if (
                ((_rpcId != ContextManager.mCachedPlanId) && (_rpcId > 0)) ||
                ((_rpcPassCol != ContextManager.mCachedSecondaryId) && (_rpcPassCol > 0)) 
               )
            {
                if (operatorIsUnknown)
                {
                    ContextManager.mCachedPlanId = mDatabase.getHomePlanId("mobile", mSubscriberId, false);
                    ContextManager.mCachedSecondaryId = -1;
                }
                else
                {
                    ContextManager.mCachedPlanId = _rpcId;
                    ContextManager.mCachedSecondaryId = _rpcPassCol;
                }
            }
            // Column 2 overrides telephony: "true" means roaming and any other non-empty text
            // means not roaming; an empty value keeps the telephony flag.
            String personality = planCursor.getString(2);
            if (!TextUtils.isEmpty(personality) )
            {
                if (personality.equals("true"))
                {
                    ContextManager.mRoaming = true;
                    ContextManager.mRoamingInterface = UiConstants.NetworkType.ROAMING;
                }
                else
                {
                    ContextManager.mRoaming = false;
                    ContextManager.mRoamingInterface = UiConstants.NetworkType.MOBILE;
                }
            }
            else 
            {
                if (ContextManager.mRoaming)
                {
                    ContextManager.mRoamingInterface = UiConstants.NetworkType.ROAMING;
                }
                else
                {
                    ContextManager.mRoamingInterface = UiConstants.NetworkType.MOBILE;
                }
            }
            
        }
        
        // An interface name other than mobile, WIFI or WiMax clears the operator and plan, and
        // closing the cursor skips the plan handling below.
        if (!(
              currentInterface.equalsIgnoreCase("mobile") || 
              currentInterface.equalsIgnoreCase("WIFI") ||
              currentInterface.equalsIgnoreCase("WiMax")
             )
           )
        {
            if (planCursor != null && !planCursor.isClosed())
            {
                planCursor.close();
                planCursor = null;
            }
            ContextManager.mOperatorId = -1;
            ContextManager.mActivePlanId = -1;
        }
        // On Wi-Fi the mobile cursor is replaced by the Wi-Fi operator row; on mobile or roaming
        // the mobile row found above is reused.
        if (currentInterface.equals("WIFI"))
        {
            ContextManager.mCurrentInterface = UiConstants.NetworkType.WIFI;     
            if (planCursor != null && !planCursor.isClosed())
            {
                planCursor.close();
            }
            planCursor = ContextManager.queryPlanCursor(currentInterface,
                                                        ContextManager.networkMcc,
                                                        ContextManager.networkMnc,
                                                        ContextManager.mSubscriberId,
                                                        networkOperatorName,
                                                        networkCountryIso,
                                                        ContextManager.mRoaming);
        }
        else if (ContextManager.mRoaming)
        {
            ContextManager.mCurrentInterface = UiConstants.NetworkType.ROAMING;
        }
        else
        {
            ContextManager.mCurrentInterface = UiConstants.NetworkType.MOBILE;            
        }


        if (planCursor != null && planCursor.moveToFirst())
        {
            int code;
            /* there should only be one primary secondary pair per sub/mcc/mnc */
            if(planCursor.getCount() > 1)
            {
                code = 0;
                Log.e("ContextManager", "Found more than one operator: " + planCursor.getCount());
            }
            else
            {
                planCode = planCursor.getInt(1);
                operatorCode = planCursor.getInt(0);
                if (operatorIsUnknown)
                {
                    planCode = -1;
                    operatorCode = -1;
                }
                code = 1;
            }

            // The hotspot is cleared before detection so that any path that does not find one
            // leaves -1.
            this.mActiveWifiId = -1;
            this.mActiveWifiPublic = false;
            if (code == 1)
            {
                /* Active Plan has changed alter active rule count */
                if (planCode != this.mActivePlanId)
                {
                    boolean activeKeRulesNeedUpdating = (KEInterface.getInstance().getActiveRuleCount() > 0) ? true : false;
                	if (activeKeRulesNeedUpdating && mActivePlanId != -1)
                	{
                		// The previous plan is no longer on the active interface
                		mDatabase.setPlanInterface(mActivePlanId, false);
                        KEInterface.getInstance().resetActiveRules();
                	}
                	if (activeKeRulesNeedUpdating)
                	{
                		if (mDatabase.hasActiveThresholdRule(planCode, mSubscriberId))
                		{
                			mDatabase.setPlanInterface(planCode, true);
                		}

                        int[] appUids     = mDatabase.getAppUids(getInterfaceCode(), mSubscriberId);
                        if (appUids != null && appUids.length >0)
                            mDatabase.updateKEUids(appUids);
                	}
                }
                else if ((mActivePlanId != -1) && (KEInterface.getInstance().getActiveRuleCount() > 0))
                {
                    if (mDatabase.hasActiveThresholdRule(mActivePlanId, mSubscriberId))
                    {
                        mDatabase.setPlanInterface(mActivePlanId, true);
                    }
                    else
                    {
                        mDatabase.setPlanInterface(mActivePlanId, false);
                    }
                    
                    int[] appUids     = mDatabase.getAppUids(getInterfaceCode(), mSubscriberId);
                    if (appUids != null && appUids.length >0 )
                        mDatabase.updateKEUids(appUids);
                    else
                        KEInterface.getInstance().resetActiveRules();
                }
                boolean refreshStatsData = false;
                // Refresh the usage when the operator changes or there is no plan
                if ((ContextManager.mOperatorId != operatorCode) || (-1 == planCode))
                {
                    MdmService.refreshUsage(true);
                    refreshStatsData = true;
                }

                // Stored only after the comparisons above, which need the previous plan and
                // operator.
                this.mActivePlanId = planCode;
                ContextManager.mOperatorId = operatorCode;

                if (currentInterface.equals("WIFI"))
                {
            
                    // Only positive plan ids are remembered as the last active plan while on
                    // Wi-Fi.
                    if (this.mActivePlanId > 0)
                        this.mLastActivePlanId = this.mActivePlanId;
                    /* Compare the current Wi-Fi connection with the hotspots stored in the database */
                    boolean publicWifi = false;
                    WifiInfo mCurrentWifiInfo = this.mWifiManager.getConnectionInfo();
                    // Leaving this labelled block early keeps the id and public flag just set and
                    // skips the insert path and the HTTP test.
                    wifiLookup:
                    {
                        if (mCurrentWifiInfo != null)
                        {
                            String bssid;
                            String ssid;
                            // The override's bssid and ssid are used even though the live
                            // connection info must still be non-null to get here.
                            if (mWifiOverride.overridden)
                            {
                                bssid = mWifiOverride.bssid;
                                ssid = mWifiOverride.ssid;
                            }
                            else
                            {
                                bssid = mCurrentWifiInfo.getBSSID();
                                ssid = mCurrentWifiInfo.getSSID();
                            }

                            int resultOfTest;

                            if (!TextUtils.isEmpty(bssid) && !TextUtils.isEmpty(ssid))
                            {
                                Cursor wifiCursor = mDatabase.getWifiByBssid(bssid);

                                if (wifiCursor != null && wifiCursor.moveToFirst())
                                {
                                    // A known BSSID gives its row id; with the override on, the
                                    // public flag comes from the override and is written to the
                                    // row.
                                    resultOfTest = wifiCursor.getInt(wifiCursor.getColumnIndex("id"));
                                    String publicString = wifiCursor.getString(wifiCursor.getColumnIndex("public"));
                                    String testOkString = wifiCursor.getString(wifiCursor.getColumnIndex("test_ok"));
                                    boolean testOk = false;
                                    if (mWifiOverride.overridden)
                                    {
                                        testOk     = true;
                                        publicWifi = mWifiOverride.isPublic;
                                        mDatabase.updateWifiPublic(resultOfTest, publicWifi);
                                    }
                                    else
                                    {
                                        if (!TextUtils.isEmpty(testOkString))
                                            testOk = Boolean.parseBoolean(testOkString);
                                        publicWifi = Boolean.parseBoolean(publicString);
                                    }

                                    // Hotspot already tested, no need to test it again
                                    if (!TextUtils.isEmpty(publicString) && testOk)
                                    {
                                        this.mActiveWifiId     = resultOfTest;
                                        this.mActiveWifiPublic = publicWifi;
                                        wifiCursor.close();
                                        break wifiLookup;
                                    }
                                }
                                else
                                {
                                    // An unknown BSSID is inserted first; another tested public
                                    // row with the same SSID then decides whether it is public
                                    // without a test.
                                    resultOfTest = mDatabase.insertWifi(bssid, ssid);
                                    
                                    Cursor insertWifiCursor = null;
                                    insertWifiCursor = mDatabase.getPublicWifiBySsid(ssid);
                                    if (insertWifiCursor != null && insertWifiCursor.moveToFirst())
                                    {
                                        String publicString = insertWifiCursor.getString(insertWifiCursor.getColumnIndex("public"));
                                        String testOkString = insertWifiCursor.getString(insertWifiCursor.getColumnIndex("test_ok"));
                                        boolean testOk     = false;
                                        if (mWifiOverride.overridden)
                                        {
                                            publicWifi = mWifiOverride.isPublic;
                                            testOk     = true;
                                        }
                                        else
                                        {
                                            testOk     = (!TextUtils.isEmpty(testOkString)) ? Boolean.parseBoolean(testOkString) : false;
                                            publicWifi = Boolean.parseBoolean(publicString);
                                        }
                                        
                                        if (publicWifi && testOk)
                                        {
                                            this.mActiveWifiId     = resultOfTest;
                                            this.mActiveWifiPublic = publicWifi;
                                            // Update plan level thresholds with new wifi
                                            mDatabase.updateWifiPublic(resultOfTest, publicWifi);
                                            insertWifiCursor.close();
                                            break wifiLookup;
                                        }
                                    }
                                    else
                                    {
                                        publicWifi = false;
                                    }
                                    if (insertWifiCursor != null && !insertWifiCursor.isClosed())
                                    {
                                        insertWifiCursor.close();
                                        insertWifiCursor = null;
                                    }
                                    
                                    wifiCursor = mDatabase.getWifiByBssid(bssid);
                                }

                                if (wifiCursor != null && !wifiCursor.isClosed())
                                {
                                    wifiCursor.close();
                                    wifiCursor = null;
                                }
                            }
                            else // bssid was null
                            {
                                // Reached when either the BSSID or the SSID is empty, not only a
                                // null BSSID.
                                Log.e("ContextManager", "bssid is null");
                                resultOfTest = -1;
                            }

                            // set our activeWifiID
                            this.mActiveWifiId = resultOfTest;
                            this.mActiveWifiPublic = publicWifi;
                            if (resultOfTest == -1)
                            {
                                Log.e("ContextManager", "Could not insert Wi-Fi hotspot into database keep activeWifiId="+this.mActiveWifiId);
                            }
                            else if (resultOfTest != this.lastWifiId && this.mActiveWifiId != -1)
                            {
                                // A hotspot that returns the expected test response is private, anything else is public
                                String publicWifiUrl = AppConfig.wifiTestScheme + "://" + AppConfig.wifiTestUrl;
                                HttpRequest http = new HttpRequest(mContext, publicWifiUrl, 10000);
                                // The body read is limited to the length of the expected hash,
                                // which is all the comparison below needs.
                                HttpResult result = http.executeLimited(AppConfig.signingHash.length());
                                int statusCode = result.getResponseCode();

                                StringBuilder wifiPublicTest = null;
                                boolean isPublicWifi = false;
                                // Redirects are judged like successes; any other failure leaves
                                // the public flag as found in the database.
                                if (result.isSuccess() || (statusCode >= 300 && statusCode < 400))
                                {
                                    wifiPublicTest = result.getBody();
                                    String wifiResponse = null;
                                    if (wifiPublicTest != null)
                                        wifiResponse = wifiPublicTest.toString();

                                    // Only an exact match with the expected hash counts as
                                    // private; for example a login page returned by a hotspot
                                    // gives a different body and is marked public.
                                    if ((wifiPublicTest != null) && !TextUtils.isEmpty(wifiResponse) && wifiResponse.equals(AppConfig.signingHash))
                                    {
                                        isPublicWifi = false;
                                        PersistentLog.logInfo("ContextManager", "Private Wi-Fi detected");
                                    }
                                    else
                                    {
                                        isPublicWifi = true;
                                        PersistentLog.logInfo("ContextManager", "Public Wi-Fi detected");
                                    }
                                    PersistentLog.logInfo("ContextManager","Public Wi-Fi Test Response: " + wifiPublicTest);

                                    this.mActiveWifiPublic = isPublicWifi;
                                    // Update plan level public wifi rule thresholds
                                    mDatabase.updateWifiPublic(this.mActiveWifiId, isPublicWifi);
                                }
                            }
                        }
                        else
                        {
                            Log.e("ContextManager", "Current Wi-Fi info could not be obtained");
                        }
                    }

                    // With no hotspot, the previous refresh's hotspot is reused; with none known
                    // either, the method returns -1 before storing the interface, updating
                    // statistics or setting the data state.
                    if (this.mActiveWifiId == -1)
                    {
                        // Fall back to the last known hotspot
                        if (lastWifiId != -1)
                        {
                            this.mActiveWifiId     = lastWifiId;
                            this.mActiveWifiPublic = lastWifiPublic;
                        }
                        else
                        {
                            if (planCursor != null && !planCursor.isClosed())
                                planCursor.close();
                            // Caches -1 so the next refresh in the same state also returns -1
                            // unless a hotspot is found.
                            lastWifiId     = mActiveWifiId;  //Cache the current wifi id
                            lastWifiPublic = mActiveWifiPublic;
                            return -1;
                        }
                    }
                    else 
                    {
                        // A new hotspot asks for a usage refresh unless the operator or plan
                        // change above already asked for one.
                        if (!refreshStatsData && (lastWifiId != this.mActiveWifiId)) 
                        {
                            MdmService.refreshUsage(true);
                        }
                    }
                            
                }
                else if (mDatabase.getWifiPlanId(mRoaming) > 0)
                {
                    this.mLastActivePlanId = this.mActivePlanId;
                }
            }
        }
        else if (KEInterface.getInstance().getActiveRuleCount() > 0)
        {
            KEInterface.getInstance().deregister();
        }

        // The interface is stored on every path that does not return early, so the database
        // follows mCurrentInterface.
        mDatabase.setContextIntValue("active_interface", this.mCurrentInterface.ordinal());

        if (planCursor != null && !(planCursor.isClosed()))
            planCursor.close();
        planCursor = null;

        // Caching here lets the next refresh compare hotspot ids and skip the public-Wi-Fi test
        // for an unchanged hotspot.
        this.lastWifiId     = mActiveWifiId;  //Cache the current wifi id
        this.lastWifiPublic = mActiveWifiPublic;
        this.mConnectionStats.setActiveWifi(this.mActiveWifiId, this.mActiveWifiPublic);

        if ((activeNetwork != null && activeNetwork.isConnected()) || mWifiOverride.overridden)
        {
            this.isConnected = true;
            
            // Wi-Fi usage is not recorded against a mobile network type
            int networkTypeToSave = (mCurrentInterface == UiConstants.NetworkType.WIFI) ? 0
                    : (lastInterfaceType == 1 ? mNetworkTypeIndex : mNetworkTypeRank);
            // The connection stats keep whichever of their stored type and the current type ranks
            // higher, or 0 on Wi-Fi.
            int setNetworkTypeOnActivePlan = (mCurrentInterface == UiConstants.NetworkType.WIFI) ? 0
                    : pick(mConnectionStats.getNetworkType(), mNetworkTypeIndex);
            mConnectionStats.setNetworkType(setNetworkTypeOnActivePlan);
            PlanStatsManager.getInstance(mContext).updateNetwork(ContextManager.mOperatorId, true, reportedInterface, networkTypeToSave, this.mActiveWifiId, resetUsage);

            if (cyclePlanId != -1)
            {
                mDatabase.resetRuleExecuted(cyclePlanId, mSubscriberId);
            }

            if (mdmService != null)
            {
                // With the override on, the short-circuit never reads activeNetwork, which may be
                // null then; otherwise 1 means the active network is mobile.
                int forceMobileSelected = (!mWifiOverride.overridden && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) ? 1 : 0;
                
                // set the enforced states
                mdmService.setDataState(1, forceMobileSelected, true);
            }
        }
        else
        {
        	// Without a connection the plan is cleared, statistics get an empty interface and no
        	// hotspot, the data state is set to 0, and the rule engine is deregistered if it has
        	// rules.
        	this.isConnected = false;
            // Reset plan as there is no data connection
            this.mActivePlanId = -1;
            
            PlanStatsManager.getInstance(mContext).updateNetwork(ContextManager.mOperatorId, false, "", 0, -1, resetUsage);

            if (cyclePlanId != -1)
            {
                mDatabase.resetRuleExecuted(cyclePlanId, mSubscriberId);
            }

            if (mdmService != null)
            {         
                // set the enforced states
                mdmService.setDataState(0, 0, true);
            }

            if (KEInterface.getInstance().getActiveRuleCount() > 0)
                KEInterface.getInstance().deregister();
        }

        return 0;
    }
    
    /**
     * Ties go to the new type, so pick(HSPA, HSPA) returns the new value and pick(LTE, EDGE) keeps
     * LTE.
     */
    private static int pick(int currentNetworkType, int newNetworkType)
    {
    	return ContextManager.networkTypePriority(currentNetworkType) <= ContextManager.networkTypePriority(newNetworkType) ? newNetworkType : currentNetworkType;
    }
    

    /**
     * -1 ranks with NETWORK_TYPE_UNKNOWN at 0, and any type not listed ranks 16, above LTE, so
     * pick(LTE, unlisted) returns the unlisted type.
     */
    private static int networkTypePriority(int currentNetworkType)
    {
    	int priority = 0;
    	
    	switch(currentNetworkType)
    	{
    	case TelephonyManager.NETWORK_TYPE_UNKNOWN:
    	case -1:
    	{
    		priority = 0;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_IDEN:
    	{
    		priority = 1;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_GPRS:
    	{
    		priority = 2;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_EDGE:
    	{
    		priority = 3;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_UMTS:
    	{
    		priority = 4;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_CDMA:
    	{
    		priority = 5;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_1xRTT:
    	{
    		priority = 6;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_EVDO_0:
    	{
    		priority = 7;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_EVDO_A:
    	{
    		priority = 8;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_EVDO_B:
    	{
    		priority = 9;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_HSDPA:
    	{
    		priority = 10;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_HSUPA:
    	{
    		priority = 11;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_HSPA:
    	{
    		priority = 12;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_HSPAP:
    	{
    		priority = 13;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_EHRPD:
    	{
    		priority = 14;
    		break;
    	}
    	case TelephonyManager.NETWORK_TYPE_LTE:
    	{
    		priority = 15;
    		break;
    	}
    	default:
    	{
    		priority = 16;
    	}
    	}
    	
    	return priority;
    }
    

	/**
	 * Network type override fields, read in refreshState when enabled is true; getInstance starts
	 * it disabled with an unknown type.
	 */
	final class NetworkTypeOverride
	{
		boolean enabled;
		int networkType;
	}

	/**
	 * Wi-Fi override fields; when overridden is true, refreshState treats the connection as Wi-Fi
	 * with this BSSID, SSID and public flag, and the override's public flag is written to the
	 * hotspot row.
	 */
	final class WifiOverride
	{
		String bssid;

		String ssid;

		boolean overridden;

		boolean isPublic;
	}
	
	/**
	 * Makes the incoming subscriber id and number current, persists them and handles SIM changes.
	 * It returns true only for a change to a subscriber that is not recognised; refreshState
	 * ignores the result.
	 */
	private static boolean updateSubscriber(String mSubscriberIdIn, String simNumber)
	{
	    boolean newSubscriber = true;
	    boolean nonSimOperator = false;

        // On the first call the stored subscriber and phone number are loaded, with empty values
        // becoming "-1", so the comparisons below never see null.
        if (mSubscriberId == null) 
        {
            setSubscriberId(mDatabase.getContextValue("subscriber_id"));
            
            if (TextUtils.isEmpty(mSubscriberId))
                setSubscriberId("-1");
        }

        if (mPhoneNumber == null) 
        {
            mPhoneNumber = mDatabase.getContextValue("phone_number");

            if (TextUtils.isEmpty(mPhoneNumber))
                mPhoneNumber = "-1";
        }

        // If a real subscriber is known but none is reported now, the known one is kept and
        // registered again and nothing else changes.
        if( (!mSubscriberId.equals("-1")) && (!mSubscriberId.equals("0")) && (mSubscriberIdIn.equals("-1")))
        {
            mDatabase.registerSubscriber(mSubscriberId);
            mDatabase.registerSubscriberPhone(mSubscriberId, simNumber);
            return false;
        }

        // Both old and new ids being "-1" still counts as a change, so addSubscriber is asked to
        // record the missing subscriber.
        boolean nullToReal = mSubscriberId.equals("-1") && mSubscriberIdIn.equals("-1");
        boolean needToCallChange = false;
        if (mSubscriberIdIn.equals(mSubscriberId) && !nullToReal)
        {
            newSubscriber = false;
        }
        else
        {
            // The old subscriber is deactivated only when it was real, not "-1" or "0".
            if (!mSubscriberId.equals("-1") && !mSubscriberId.equals("0"))
            	mDatabase.deactivateSubscriber(mSubscriberId);
            // A newly added subscriber gets its tables updated and, unless the previous id was
            // "-1", a new-SIM notification; moving from "-1" does not count as a new subscriber.
            if (mDatabase.addSubscriber(mSubscriberIdIn, nullToReal))
            {
                try 
                {
                    mDatabase.updateTablesWithNewSim(mSubscriberIdIn, mMcc, mMnc, simNumber);
                    needToCallChange = true;
                }
                catch (Exception e) 
                {
                    Log.e("ContextManager","Could not updateTablesWithNewSim: " + e.getMessage());
                }
                if (!mSubscriberId.equals("-1"))
                {
                    NotificationHelper.showNewSimNotification(mContext);
                }
                else 
                {
                    newSubscriber = false;
                }
            }
            else if (!mDatabase.isKnownSubscriber(mSubscriberIdIn, mMcc, mMnc, simNumber))
            {
                NotificationHelper.showChangeSimNotification(mContext);
                nonSimOperator = true;
            }
            else
            {
                newSubscriber = false;
            }
            
            // set in database
            mDatabase.setContextValue("subscriber_id", mSubscriberIdIn);
            
            String message = "CONTEXT_NAME_SUBSCRIBER_ID has been set to " + mSubscriberIdIn;
            
            mDatabase.setContextValue("phone_number", simNumber);
        }

        // update internal values
        setSubscriberId(mSubscriberIdIn);
        mPhoneNumber = simNumber;
        
        // Code 4 is sent after a successful table update, code 5 for an unmatched existing SIM; no
        // update is sent otherwise.
        if(needToCallChange)
        {
            mDatabase.notifyUpdate(4, (UpdateCallback) null);
        }
        else if(nonSimOperator)
        {
            mDatabase.notifyUpdate(5, (UpdateCallback) null);
        }

        // Every real subscriber is registered again with its number on each call that gets this
        // far.
        if (!mSubscriberId.equalsIgnoreCase("-1"))
        {
            mDatabase.registerSubscriber(mSubscriberId);
            mDatabase.registerSubscriberPhone(mSubscriberId, simNumber);
        }
        return newSubscriber;
	}
	
	private static void setSubscriberId(String mSubscriberIdIn)
	{
	    // Compares references, so an equal string held in a different object is still assigned
	    // and, when valid, saved again.
	    if (mSubscriberId != mSubscriberIdIn)
	    {
	        mSubscriberId = mSubscriberIdIn;
	        
	        // if valid value => save as last known
            if (mSubscriberIdIn != null && !mSubscriberId.equals("-1"))
            {
                mDatabase.setContextValue("last_known_subscriber_id", mSubscriberId);
                String message = "CONTEXT_NAME_LAST_KNOWN_SUBSCRIBER_ID has been set to " + mSubscriberId;
            }
	    }
	}
	
	/**
	 * Splits the SIM operator string into MCC (3 digits) and MNC (the rest), for example "310260"
	 * into "310" and "260". Strings shorter than 5 characters give "0", and then stored non-zero
	 * values fill the gap. The values are saved and the carrier type is reset only when
	 * they change.
	 */
	private static void updateSimOperator(String simOperatorNumerical)
	{
        // Both values start at "0" so a short or missing operator string never keeps the previous
        // SIM's values.
        ContextManager.mMcc = "0";
        ContextManager.mMnc = "0";
        if (!TextUtils.isEmpty(simOperatorNumerical) && (simOperatorNumerical.length() >= 5))
        {
            ContextManager.mMcc = simOperatorNumerical.substring(0, 3);
            ContextManager.mMnc = simOperatorNumerical.substring(3, simOperatorNumerical.length());
        }

        // A missing stored value becomes "-1", which never equals a computed value, so the first
        // run always counts as a change and is saved.
        String tempMcc = mDatabase.getContextValue("mcc");
        
        if (tempMcc == null)
            tempMcc = "-1";

        String tempMnc = mDatabase.getContextValue("mnc");
        
        if (tempMnc == null)
            tempMnc = "-1";

        // Fall back to the stored values when the SIM reports none
        if (
            ((!tempMcc.equals("-1")) && 
             (!tempMcc.equals("0")) && 
             (ContextManager.mMcc.equals("0"))))
        {
            ContextManager.mMcc = tempMcc;
        }

        if (
            ((!tempMnc.equals("-1")) && 
             (!tempMnc.equals("0")) && 
             (ContextManager.mMnc.equals("0"))))
        {
            ContextManager.mMnc = tempMnc;
        }
        
        boolean mccMncChanged = false;
        
        // For example, stored "310"/"260" and a new SIM reporting "23415" give "234"/"15", which
        // is saved and clears the carrier type.
        if (((!ContextManager.mMcc.equals(tempMcc)) || (!ContextManager.mMnc.equals(tempMnc))))
        {
            PersistentLog.logInfo("ContextManager", "simOperatorNumerical " + simOperatorNumerical);
            PersistentLog.logInfo("ContextManager", "MCC changed from " + tempMcc + " to " + ContextManager.mMcc);
            PersistentLog.logInfo("ContextManager", "MNC changed from " + tempMnc + " to " + ContextManager.mMnc);
                    
            mDatabase.setContextValue("mcc", ContextManager.mMcc);
            mDatabase.setContextValue("mnc", ContextManager.mMnc);
            
            // The carrier type is cleared on an operator change so the lookup below sets it again,
            // or it stays 0.
            CarrierTypes.carrierType = 0;
            
            mccMncChanged = true;
        }
        

        // Try lookup
        int mcc = -1;
        // The whole operator string, not only the MCC, is the lookup key: "310260" looks up
        // 310260, and a non-numeric string looks up -1.
        if (!TextUtils.isEmpty(simOperatorNumerical) )
        {
            try
            {
                mcc = Integer.parseInt(simOperatorNumerical);
            }
            catch (NumberFormatException nfe)
            {
                PersistentLog.logDebug("ContextManager", "SIM operator MCC and MNC is not numerical: " + simOperatorNumerical);
            }
        }

        // The carrier type is set only when the table has the key; otherwise it keeps its previous
        // value, which is 0 after a change.
        Integer carrierType = CarrierTypes.carrierTypes.get(mcc);
        if(carrierType != null)
        {
                 CarrierTypes.carrierType = carrierType;
        }       
        
        if(mccMncChanged)
        {
            // Carrier type 3 enables automatic plan configuration for the SIM. Without an operator
            // change the flag is only ever turned on here, never off.
            if(3 == CarrierTypes.carrierType)
            {
                mDatabase.setContextValue("auto_plan_config_sim", "1");
            }
            else
            {
                mDatabase.setContextValue("auto_plan_config_sim", "0");
            }
    
        }
        else    // No change to the operator, determine if a retry execution is required
        {                                  
            if( (3 == CarrierTypes.carrierType ) && !( "1".equals(mDatabase.getContextValue("auto_plan_config_sim"))) )
            {
                    mDatabase.setContextValue("auto_plan_config_sim", "1");
            }
        }
	}
	
    
	/**
	 * Finds the operator row for this interface, network, subscriber and roaming state. If none
	 * exists, it saves one and queries again, so callers normally get a row back. The caller owns
	 * the returned cursor and must close it.
	 */
	private static Cursor queryPlanCursor(String currentInterface, String networkMcc, String networkMnc, String subscriberId, String networkOperatorName,String networkCountryIso, boolean roaming)
	{
        Cursor planCursor = mDatabase.getOperatorForSim(currentInterface, networkMcc, networkMnc, subscriberId, 
                networkOperatorName, networkCountryIso, roaming);
        if (planCursor == null || planCursor.getCount() == 0)
        {
            if (planCursor != null && (!(planCursor.isClosed())))
                planCursor.close();
            mDatabase.saveOperator(currentInterface, networkMcc, networkMnc, subscriberId, 
                 networkOperatorName,networkCountryIso, roaming);
            planCursor = mDatabase.getOperatorForSim(currentInterface, networkMcc, networkMnc, subscriberId, 
                 networkOperatorName, networkCountryIso, roaming);
        }
        return planCursor;
	}
	
	public static boolean isWifiConnected(WifiManager wMgrIn)
	{
        boolean isWifiConnected = false;
                
        // Only the enabled state is checked further; enabling, disabling and unknown states count
        // as not connected.
        switch (wMgrIn.getWifiState())
        {
            case WifiManager.WIFI_STATE_ENABLED:
            {
                WifiInfo wifiInfo = wMgrIn.getConnectionInfo();
                
                // A zero IP address means the radio is on but not associated or not yet
                // configured.
                if (wifiInfo.getIpAddress() != 0)
                {
                    isWifiConnected = true;
                }
                break;
            }
            default:
                break;
        }
        
        return isWifiConnected;
	}

	/**
	 * This method forces an override of the network type if wifi is connected.
	 * @param typeName
	 * @return newTypeName
	 */
	private static String resolveNetworkType(String typeName)
	{
	    // For example, a reported "mobile" while Wi-Fi has an address becomes "WIFI"; when Wi-Fi
	    // is not connected the reported name is returned unchanged.
	    if (ContextManager.isWifiConnected(ContextManager.mWifiManager) && (typeName.compareToIgnoreCase("WIFI") != 0))
        {
	        String str = "Override ConnectityManager provided network type. reported=" + typeName + ",overriden=WIFI";
            typeName = "WIFI";
        }
	    return typeName;
	}
	
	public static int getInterfaceCode()
	{
	    // MOBILE gives 1, ROAMING 3 and WIFI 5; any other interface gives -1. refreshState uses
	    // this code to fetch the app UIDs for the rule engine.
	    return (mCurrentInterface == UiConstants.NetworkType.MOBILE) ? 1 : (mCurrentInterface == UiConstants.NetworkType.ROAMING) ? 3 : (mCurrentInterface == UiConstants.NetworkType.WIFI) ? 5 : -1;
	}
}
