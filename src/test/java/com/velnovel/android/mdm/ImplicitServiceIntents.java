package com.velnovel.android.mdm;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: Android refuses a service intent without a component or package only for apps
 * that target API 21 or later, which Robolectric does for every app; this app targets 19 and
 * starts and binds its services by action.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceIntents extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // Checks the app's own target. Below LOLLIPOP an implicit service intent passes, as on a
        // device.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
