/*
 * Builds and posts the app's status-bar notifications for usage-threshold alerts, surveys, SIM
 * changes and caller-supplied intents. Each public entry point resolves its title and body text,
 * then goes through createNotification for the shared icon, sound, lights and vibration settings.
 * Usage and intent alerts first cancel any notification with the same id and register their intent
 * with the running MdmService, when one exists. In persistent-notification mode a usage alert may
 * update the service's operator info and skip posting a notification of its own.
 */
package com.velnovel.android.mdm.engine.context;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.velnovel.android.mdm.common.util.SurveyIntents;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.general.AlertText;
import com.velnovel.android.mdm.general.GlobalFunctions;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.interval.IntervalUtils;

public final class NotificationHelper {

    /**
     * Maps the caller's interface code to a body template and an extra code: 1 gives the mobile
     * text with extra 1, 3 gives roaming with extra 2, and any other value gives Wi-Fi with extra
     * 3. For example, velnovelInterface 3 with threshValue formatted as "500 MB" yields "Over 500
     * MB used on Roaming." when the fallback template is used.
     */
    public static void showUsageAlert(Context context, int threshold_id, int velnovelInterface, 
    		boolean isDaily, boolean isDataDisableEnabled, String threshValue)
    {
        String  surveyPlanDefaultNotificationHeaderPrefix = IntervalUtils.getStringResource(context, "Notification_UsageThresholdExceeded","Usage Threshold Exceeded");
        String  surveyPlanDefaultNotificationBodyPrefix = null;
        int iface = 0;
        if(velnovelInterface == 1)
        {
             surveyPlanDefaultNotificationBodyPrefix = IntervalUtils.getStringResource(context, "Notification_MobileUsageExceededAlert","Over %s used on Mobile.");
             iface = 1;
        }
        else if(velnovelInterface == 3)
        {
            surveyPlanDefaultNotificationBodyPrefix = IntervalUtils.getStringResource(context, "Notification_RoamingUsageExceededAlert","Over %s used on Roaming.");
            iface = 2;
        }
        else
        {
            surveyPlanDefaultNotificationBodyPrefix = IntervalUtils.getStringResource(context, "Notification_WiFiUsageExceededAlert","Over %s used on Wi-Fi.");
            iface = 3;
        }
        String threshDisplayValue = GlobalFunctions.formatMegabytesText(context, threshValue);
        // The template's single %s receives the formatted megabyte text, not the raw threshValue;
        // the raw value travels separately as an extra.
        String surveyPlanDefaultNotificationBody = String.format(surveyPlanDefaultNotificationBodyPrefix, threshDisplayValue);
        Intent launchApplicationIntent = NotificationHelper.createLauncherIntent();

        launchApplicationIntent.putExtra("com.velnovel.android.mdm.UsageAlarm", threshold_id);
        launchApplicationIntent.putExtra("com.velnovel.android.mdm.interface", iface);
        launchApplicationIntent.putExtra("com.velnovel.android.mdm.threshValue", threshValue);
        launchApplicationIntent.putExtra("com.velnovel.android.mdm.daily", isDaily);
        launchApplicationIntent.putExtra("com.velnovel.android.mdm.dataDisable", isDataDisableEnabled);
        launchApplicationIntent.putExtra("com.velnovel.android.mdm.alarmMsg",surveyPlanDefaultNotificationBody);
        
		// Stays false outside persistent mode, so postNotification then always shows a visible
		// notification.
		boolean isCacheModeAvailable = false;
		MdmService service = MdmService.getInstance();
		
		if((service != null)&&(MdmService.getPersistentNotificationState() == 1))
        {
            launchApplicationIntent.putExtra("com.velnovel.android.mdm.persist", true);

            // Roaming depends on its own cache status; interface 5 on the general one; all others always cache
            if(velnovelInterface == 3)
            {
                isCacheModeAvailable = (1 == MdmService.widgetRoamingEnabled);
            }
            else if ( velnovelInterface != 5 )
            {
                isCacheModeAvailable = true;
            }
            else
            {
                isCacheModeAvailable = (1 == MdmService.widgetWifiEnabled);
            }

            // Only in this case does postNotification return early, so the alert reaches the user
            // through the operator info rather than through a separate notification.
            if(isCacheModeAvailable)
            {
                service.updateOperatorInfo(velnovelInterface, threshDisplayValue);
            }

        }
        else
        {
            launchApplicationIntent.putExtra("com.velnovel.android.mdm.persist", false);
        }
		
        NotificationHelper.postNotification(context, threshold_id, surveyPlanDefaultNotificationHeaderPrefix, surveyPlanDefaultNotificationBody, launchApplicationIntent, isCacheModeAvailable);
    }
    
    public static void showSurveyNotification(Context c) {
        Resources r = c.getResources();
        // A fixed id, so a later survey notification replaces an earlier one still showing.
        int ITEM_ID = 1337;

        final Intent surveyIntent = SurveyIntents.getSurveyIntent(c, "survey_event");
        // With no survey intent available, nothing is posted and the survey state is left
        // unchanged.
        if (surveyIntent != null) {
            final CharSequence surveyMarketNotificationTitle = r.getString(r.getIdentifier("AppTitle", "string",
                c.getPackageName()));
            final CharSequence surveyMarketNotificationBody  = r.getString(r.getIdentifier("Notification_TakeSurvey", "string",
                c.getPackageName()));
            final Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName("com.velnovel.android.mdm", "com.velnovel.android.mdm.client.common.activity.LauncherActivity"));
            final Notification notification = NotificationHelper.createNotification(c);
            notification.tickerText = surveyMarketNotificationTitle;
            final NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);          
            Intent summaryIntent = new Intent(Intent.ACTION_MAIN);   

            summaryIntent.setComponent(new ComponentName("com.velnovel.android.mdm","com.velnovel.android.mdm.client.common.activity.SummaryActivity"));
            // The survey intent rides as an extra on the summary activity intent, which is the one
            // the notification launches.
            summaryIntent.putExtra("survey_intent", surveyIntent);
            // Request code 0 and no flags, so an existing matching PendingIntent is reused as is
            // and its extras are not refreshed.
            PendingIntent launchIntent = PendingIntent.getActivity(c, 0, summaryIntent, 0);
            notification.setLatestEventInfo(c, surveyMarketNotificationTitle, surveyMarketNotificationBody, launchIntent);
            mgr.notify(ITEM_ID, notification);
            // Runs only after notify, so the state changes only once the notification has been
            // posted.
            SurveyIntents.updateSurveyState(c, 17);           
        }
    }
    
    public static void showNewSimNotification(Context c) {
        Resources r = c.getResources();
        
        String title = r.getString(r.getIdentifier("Notification_NewSIMDetected", "string", c.getPackageName()));
        String body = r.getString(r.getIdentifier("Notification_SIMUsageSaved", "string", c.getPackageName()));

        // Both SIM notifications use id -100, so whichever is posted last replaces the other.
        NotificationHelper.postNotification(c, -100, title, body, null, false);
    }
    
    public static void showChangeSimNotification(Context c) {
        Resources r = c.getResources();
        
        String title = r.getString(r.getIdentifier("Notification_ChangeSIM", "string", c.getPackageName()));
        String body = r.getString(r.getIdentifier("Notification_SIMUsageSaved", "string", c.getPackageName()));
        
        NotificationHelper.postNotification(c, -100, title, body, null, false);
    }
    
    private static Notification createNotification(final Context context){
        final Resources resources = context.getResources();
        final Notification notification = new Notification();
        // The icon is looked up by name at run time; Resources.getIdentifier returns 0 when no
        // such drawable exists.
        notification.icon = resources.getIdentifier("app_icon_notification_large", "drawable", context.getPackageName());
        notification.when = System.currentTimeMillis();
        notification.vibrate = AppConfig.vibratePattern;
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // Cleared before setting sound and lights, so vibration comes only from the configured
        // pattern.
        notification.defaults = 0;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS; 
        return notification;
    }
    
    private static void postNotification(final Context context, 
    		final int notificationId, final String tickerText,
    		final String body, final Intent intent, final boolean persistCache) {
        final Notification notification = NotificationHelper.createNotification(context);
        notification.tickerText = tickerText;
        final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null intent means a plain notification that opens the launcher activity and is
        // registered nowhere else.
        if(intent == null) {
            final Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName("com.velnovel.android.mdm", "com.velnovel.android.mdm.client.common.activity.LauncherActivity"));
            PendingIntent launch = PendingIntent.getActivity(context, 0, i, 0);
            notification.setLatestEventInfo(context, tickerText, body, launch);
        } else {
            // Removes any notification already showing under this id before the service records
            // the new intent.
            mgr.cancel(notificationId);
			MdmService service = MdmService.getInstance();
			if(service != null)
			{
				service.putNotificationIntent(notificationId, intent);
			}
            // In persistent cache mode the intent is stored with the service but no notification
            // is posted; the earlier cancel has already removed the old one.
            if ( persistCache == true ) {
                return;
            }
            // Using the notification id as request code keeps PendingIntents for different ids
            // apart, and FLAG_UPDATE_CURRENT makes the newest extras replace those of a matching
            // earlier one.
            notification.setLatestEventInfo(context, tickerText, body, PendingIntent.getActivity(context, notificationId, intent,PendingIntent.FLAG_UPDATE_CURRENT));
        }
        mgr.notify(notificationId, notification);
    }
    
    public static Intent createLauncherIntent(){
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.velnovel.android.mdm", "com.velnovel.android.mdm.client.common.activity.LauncherActivity"));
        return intent;
    }
    
    public static void postIntentNotification(Context c, Intent intent,
            int notifId, int alertType, String threshValue) {
        MdmService service = MdmService.getInstance();
        // Forces persist to false only in non-persistent mode; otherwise the caller's own value
        // for that extra, if any, is kept.
        if((service == null)||(MdmService.getPersistentNotificationState() != 1))
        {        
        	intent.putExtra("com.velnovel.android.mdm.persist", false);
        }
        // Carries the notification id inside the intent, so the launched activity can tell which
        // notification it came from.
        intent.putExtra("com.velnovel.android.mdm.notifHandle", notifId);
        Notification n = NotificationHelper.createNotification(c);
        // threshValue serves as both the ticker text and, below, the notification body.
        n.tickerText = threshValue;
        NotificationManager mgr = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(notifId);
        
        if(service != null)
        {
        	service.putNotificationIntent(notifId, intent);
        }       
        
        // alertType, not notifId, is the request code, so two notifications with the same
        // alertType share one PendingIntent and both get the extras of the latest intent.
        PendingIntent pi = PendingIntent.getActivity(c, alertType, intent,
                 PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(c, AlertText.ALERT_TITLE, n.tickerText,
                pi);
        mgr.notify(notifId, n);
    }

}
