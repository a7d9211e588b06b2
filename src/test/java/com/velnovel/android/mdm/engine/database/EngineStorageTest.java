package com.velnovel.android.mdm.engine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velnovel.android.mdm.engine.MdmService;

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
public class EngineStorageTest
{
    private static final String BASE = "content://com.velnovel.android.mdm.CONTENT_PROVIDER/";
    private MbmContentProvider provider;
    private ServiceController<MdmService> service;
    private ContentResolver resolver;

    @Before
    public void startEngine() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's receivers, registered as the package manager would deliver to them
        for (BroadcastReceiverData receiver : new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getBroadcastReceivers())
        {
            IntentFilter filter = new IntentFilter();
            for (String action : receiver.getActions())
            {
                filter.addAction(action);
            }
            app.registerReceiver((BroadcastReceiver) Class.forName(receiver.getName()).newInstance(), filter);
        }
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        newProcess();
        provider = Robolectric.setupContentProvider(MbmContentProvider.class, "com.velnovel.android.mdm.CONTENT_PROVIDER");
        service = Robolectric.buildService(MdmService.class, new Intent("com.velnovel.android.mdm.REGISTER_SERVICE")).create().startCommand(0, 1);
        await(() -> MdmService.isInitialized());
        resolver = app.getContentResolver();
    }

    @After
    public void stopEngine()
    {
        service.destroy();
        newProcess();
    }

    /** The engine of each test starts as in a new process: no refresh throttle, no wake alarm armed. */
    private static void newProcess()
    {
        ReflectionHelpers.setStaticField(MdmService.class, "lastRefreshMillis", -1L);
        ReflectionHelpers.setStaticField(MdmService.class, "alarmSet", false);
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private String value(String uri, String[] args)
    {
        Cursor c = resolver.query(Uri.parse(BASE + uri), null, null, args, null);
        try
        {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("value")) : null;
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void contextValuesAreCreatedWrittenAndRead()
    {
        assertEquals("1", value("context/sdk_version", null));
        assertEquals("0", value("newapi/fetch_preference", new String[] {"licensed"}));
        assertEquals("calender", value("context/wifi_alignment", null));

        ContentValues mobile = new ContentValues();
        mobile.put("value", "mobile");
        assertEquals(1, resolver.update(Uri.parse(BASE + "context/wifi_alignment"), mobile, null, null));
        assertEquals("mobile", value("context/wifi_alignment", null));

        resolver.query(Uri.parse(BASE + "newapi/add_preference"), null, null, new String[] {"billing_day", "15"}, null).close();
        assertEquals("15", value("context/billing_day", null));

        resolver.query(Uri.parse(BASE + "newapi/update_preference"), null, null, new String[] {"terms_of_use_accepted", "4.2.0"}, null).close();
        assertEquals("4.2.0", value("newapi/fetch_preference", new String[] {"terms_of_use_accepted"}));
    }
}
