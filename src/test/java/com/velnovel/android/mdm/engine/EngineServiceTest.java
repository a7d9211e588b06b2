package com.velnovel.android.mdm.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velnovel.android.mdm.engine.database.MbmContentProvider;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.BroadcastReceiverData;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    private Application app;
    private ServiceController<MdmService> service;

    @Before
    public void startEngine() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // The manifest's receivers, registered as the package manager would deliver to them
        for (BroadcastReceiverData receiver : new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getBroadcastReceivers()) {
            IntentFilter filter = new IntentFilter();
            for (String action : receiver.getActions()) {
                filter.addAction(action);
            }
            app.registerReceiver((BroadcastReceiver) Class.forName(receiver.getName()).newInstance(), filter);
        }
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
    }

    @After
    public void stopEngine() {
        service.destroy();
    }

    /** The active network, with the type name a device reports. */
    private void connect(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void registerServiceStartsTheEngine() throws Exception {
        assertTrue(MdmService.isServiceRunning());
    }
}
