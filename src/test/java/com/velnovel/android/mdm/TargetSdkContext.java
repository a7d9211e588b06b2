package com.velnovel.android.mdm;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for implicit service intents, as the platform applies it: refused only for an
 * app that targets Lollipop or later (this app targets 19), where Robolectric refuses them always.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class TargetSdkContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (service.getComponent() == null && service.getPackage() == null) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
        }
    }
}
