package com.velnovel.android.mdm.client.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.wifidata.view.R;

/**
 * A class that retrieves titles and drawables associated
 * with {@link PlanModeTypeEnum PlanModeTypes}.
 */
public final class PlanModeResources {
    /**
     * Retrieves the {@link Drawable} associated to the specified
     * {@link PlanModeTypeEnum} and {@code context}.
     * @param context
     *              The {@link Context} used to retrieve Android resources.
     * @param planModeTypeEnum
     *              The specified {@link PlanModeTypeEnum}
     * @return
     *              The specified {@link Drawable}
     */
    public static Drawable getModeDrawable(Context context, PlanModeTypeEnum planModeTypeEnum) {
        // Returns null for any enum value other than Mobile, Roaming or Wifi.
        Drawable modeDrawable = null;
        int drawableResID = 0;
        switch (planModeTypeEnum) {
            case Mobile:
                drawableResID = R.drawable.mobile_data;
                break;
            case Roaming:
                drawableResID = R.drawable.roaming_data;
                break;
            case Wifi:
                drawableResID = R.drawable.wifi_data;
                break;
            default:
                break;            
        }
        
        // A resource ID of 0 means no mapping was found, so the lookup is skipped.
        if (drawableResID > 0) {
            modeDrawable = context.getResources().getDrawable(drawableResID);
        }
        
        return modeDrawable;        
    }
    
    /**
     * Retrieves the {@link String} associated to the specified
     * {@link PlanModeTypeEnum} and {@code context}.
     * @param context
     *              The {@link Context} used to retrieve Android resources.
     * @param planModeTypeEnum 
     *              The specified {@link PlanModeTypeEnum}.
     * @return
     *              The {@link String} associated to the specified {@link PlanModeTypeEnum}.
     */
    public static String getModeTitle(Context context, PlanModeTypeEnum planModeTypeEnum) {
        // Returns null for any enum value other than Mobile, Roaming or Wifi.
        String modeTitle = null;
        int titleResID = 0;
        switch (planModeTypeEnum) {
            case Mobile:
                titleResID = R.string.Title_Mobile;
                break;
            case Roaming:
                titleResID = R.string.Title_Roaming;
                break;
            case Wifi:
                titleResID = R.string.Title_WiFi;
                break;
            default:
                break;            
        }
        
        if (titleResID > 0) {
            modeTitle = context.getResources().getString(titleResID);
        }
        
        return modeTitle;   
    }

    /**
     * The order here (Mobile 0, Wifi 1, Roaming 2) differs from the case order above; callers rely
     * on these positions. Other values give -1.
     */
    public static int getModeIndex(PlanModeTypeEnum planModeTypeEnum) {
        int modeIndex = -1;
        // A null argument throws a NullPointerException here, as it also does in the other two
        // switches.
        switch (planModeTypeEnum) {
            case Mobile:
                modeIndex = 0;
                break;
            case Wifi:
                modeIndex = 1;
                break;
            case Roaming:
                modeIndex = 2;
                break;
            default:
                break;
        }
        
        return modeIndex;
    }
}
