package com.velnovel.android.mdm.common.sdk;

/**
 *  Summary class holding descriptions and extras for intents that are broadcasted throughout the system
 */
public class Intents {

    /**
     * Intent extras related to the toggle button
     */
    public static class ToggleButtonExtras {

    }

    /**
     * Intent extras related to backup
     */
    public static class BackupExtras {

    }

    /**
     * Intent extras related to request backup
     */
    public static class RequestBackupExtras {

    }

    /**
     * Intent extras related to import
     */
    public static class ImportExtras {

    }

    /**
     * Intent extras related to persistent notification
     */
    public static class ServiceNotificationExtras {

    }

    /**
     * Intent extras related to threshold clearance
     */
    public static class ClearThresholdExtras {

    }

    /**
     * Intent to clear the persistent notification if applicable
     */
    public static class ClearPersistentNotificationIntent {

    }

    /**
     * Intent extras related to widgets
     */
    public static class WidgetExtras {

    }

    /**
     * Intent extras related to Terms of Use
     */
    public static class TermsOfUseExtras {

    }

    /**
     * Intent extras related to Referrers
     */
    public static class ReferrerInstallExtras {

    }

    /**
     * Intent extras related to internal metrics
     */
    public static class InternalMetricsExtras {

    }

    /**
     * Intent extras related to surveys
     */
    public static class SurveyIntentExtras {

    }

    /**
     * Intent extras related to survey checkin
     */
    public static class SurveyCheckinExtras {

    }
}
