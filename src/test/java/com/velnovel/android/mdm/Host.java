package com.velnovel.android.mdm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.config.AppConfig;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.service.usage.PersistentContextController;

import example.vendor.mdmserver.ReportServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric, as the device would do it: the application
 * Robolectric creates, on a device with a mobile network and the local report server; the
 * app's content provider; the services the app starts (MdmService) or binds (MyDataManagerService)
 * are created from the manifest and started or bound; the activities the app starts are started
 * in turn, the one before paused and stopped. Each screen's visible texts are printed and a
 * screenshot of it is written under target/screens.
 */
public final class Host {
    /** The two services the screens bind (DataManagerServiceActivity): action and category */
    private static final String[][] BINDINGS = {
        {"com.velnovel.android.mdm.common.sdk.ISyncService", "android.intent.category.mydatamanager_synchronous"},
        {"com.velnovel.android.mdm.common.sdk.IAsyncService", "android.intent.category.mydatamanager_asynchronous"}};

    /**
     * The application Robolectric creates for this test. A second Host in the same test gets the
     * same one, so it sees the first one's preferences and files.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name, so a service started or bound again reuses the one instance created for
     * it, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ReportServer server;
    private ActivityController<? extends Activity> current;
    /**
     * The activities under the shown one, the last pushed on top. back() and stop() pop them.
     */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /**
     * Counts the screens shown so far and numbers the screenshot files, so they sort in the order
     * shown.
     */
    private int screens;

    public Host() {
        // The device: a mobile network is up, and the report server is the local one
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        // The engine's configuration must point at this server before the services are created
        // below.
        server = localServer();
        // Without this, statics left by an earlier test would throttle or skip the engine's first
        // refresh.
        newProcess();
        // The platform creates the app's content providers when it starts the app's process
        try {
            // PackageInfo.providers is filled only when GET_PROVIDERS is asked for.
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(load(new ComponentName(provider.packageName, provider.name)).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        IBinder sync = null;
        // The first binder, ISyncService's, is the one kept for the wait below, so ISyncService
        // must stay first in BINDINGS.
        for (String[] binding : BINDINGS) {
            Intent intent = new Intent(binding[0]).addCategory(binding[1]).setPackage(app.getPackageName());
            // resolve gives null when no service in the manifest matches, and service(null) then
            // throws NullPointerException.
            ComponentName name = resolve(app.getPackageManager().resolveService(intent, 0));
            IBinder binder = service(name).get().onBind(intent);
            // Later bindService calls with an equal intent get this binder without another onBind.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            sync = sync == null ? binder : sync;
        }
        // The engine runs before the user opens the app, as on a device it starts at boot
        ISyncService engine = ISyncService.Stub.asInterface(sync);
        // Waits up to 20 s. On timeout the constructor returns anyway, with the engine as it is.
        long end = System.currentTimeMillis() + 20000;
        while (!isSyncEnabled(engine) && System.currentTimeMillis() < end) {
            // settle starts what the engine started meanwhile, and sleep lets its own threads move
            // on.
            settle();
            sleep();
        }
    }

    /** The device's active network, with the type name a device reports */
    public static void connect(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the name getTypeName returns, which newInstance does not take from the type.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** A report server on this machine, with the engine's reporter and Wi-Fi probe pointed at it */
    public static ReportServer localServer() {
        ReportServer server;
        try {
            // Port 0 lets the system pick a free port, and getPort gives the one picked.
            server = new ReportServer(0, AppConfig.signingHash);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AppConfig.serverScheme = "http";
        AppConfig.serverHost = "127.0.0.1:" + server.getPort();
        AppConfig.wifiTestScheme = "http";
        AppConfig.wifiTestUrl = AppConfig.serverHost + ReportServer.WIFI_TEST_PATH;
        return server;
    }

    /**
     * A new process: the engine's process-wide state, which Robolectric keeps from the test before,
     * starts over (no refresh or backup throttle, no wake alarm armed, no cached preferences)
     */
    public static void newProcess() {
        // -1 stands for no earlier refresh or dump.
        ReflectionHelpers.setStaticField(MdmService.class, "lastRefreshMillis", -1L);
        ReflectionHelpers.setStaticField(MdmService.class, "lastDumpMillis", -1L);
        ReflectionHelpers.setStaticField(MdmService.class, "alarmSet", false);
        PersistentContextController.clearPreferenceCache();
    }

    /** Waits, running the main looper, until the condition holds; fails after the given time */
    public static void await(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // The condition is checked before each idle, so one already true returns at once
            // without running the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Real time, not the looper's clock, so threads other than the main one can progress.
            Thread.sleep(10);
        }
    }

    /** Does what is given, and waits until the engine has handled the connectivity change it causes */
    public static void awaitConnectivityHandled(Runnable action) throws Exception {
        // A one-element array, because the receiver can only capture an effectively final
        // variable.
        final boolean[] handled = {false};
        BroadcastReceiver done = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { handled[0] = true; }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Registered before the action runs, so a broadcast sent during it is not missed.
        app.registerReceiver(done, new IntentFilter("com.velnovel.android.mdm.AFTER_CONNECTIVITY_CHANGE_HANDLED"));
        action.run();
        await(10000, () -> handled[0]);
        // Not reached on timeout, since await throws, and the receiver then stays registered.
        app.unregisterReceiver(done);
    }

    /**
     * Waits for the engine's next scheduled sync (a whole 15 s since midnight), fires its wake
     * alarm and waits for the tick to end, when the engine arms its next alarm
     */
    public static void tick() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        await(10000, () -> alarms.peekNextScheduledAlarm() != null);
        long now = System.currentTimeMillis();
        // Sleeps to 100 ms past the next multiple of 15 000 ms. With now ending in ...07 000, it
        // sleeps 8 100 ms to ...15 100.
        Thread.sleep((now / 15000 + 1) * 15000 - now + 100);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Waits until an alarm is scheduled again, which the engine does at the tick's end.
        await(10000, () -> alarms.peekNextScheduledAlarm() != null);
    }

    private static boolean isSyncEnabled(ISyncService engine) {
        try {
            return engine.isSyncEnabled();
        } catch (RemoteException e) {
            // A failing call counts as not yet enabled, so the wait goes on.
            return false;
        }
    }

    /** Ends the process: the activities and the services are destroyed, the server stopped */
    public void stop() {
        if (current != null) {
            // Activities below are already stopped, so they only get destroy.
            current.pause().stop().destroy();
        }
        while (!below.isEmpty()) {
            below.pop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        server.stop();
    }

    /** Starts the app from the launcher, as a tap on its icon does */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity of the intent; the one shown before is paused and stopped */
    public Activity start(Intent intent) {
        // An explicit component is used as is. Otherwise the manifest picks one, and a null match
        // makes load throw NullPointerException.
        ComponentName name = intent.getComponent() != null ? intent.getComponent()
                : resolve(app.getPackageManager().resolveActivity(intent, 0));
        if (current != null) {
            current.pause().stop();
            below.push(current);
        }
        // setup runs create, start, postCreate, resume and visible.
        current = Robolectric.buildActivity(load(name).asSubclass(Activity.class), intent).setup();
        settle();
        return current.get();
    }

    /** Starts the activity the app started last, if any, and returns what is shown */
    public Activity follow() {
        Intent next = shadowApp.getNextStartedActivity();
        // With nothing started this returns the shown activity, or null before any start.
        return next == null ? current() : start(next);
    }

    /** Follows the activities the app starts until it starts no more, for at most ten seconds */
    public Activity followAll(boolean show) {
        long end = System.currentTimeMillis() + 10000;
        Activity shown = null;
        while (System.currentTimeMillis() < end) {
            settle();
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null) {
                shown = start(next);
                if (show) show(shown);
            } else if (current().isFinishing() && !below.isEmpty()) {
                back();
                shown = current();
            } else if (shown == current() && !current().isFinishing()) {
                break;
            } else {
                shown = current();
                sleep();
            }
        }
        // After ten seconds this returns whatever is shown, without failing.
        return current();
    }

    /** The shown activity has finished and no other was started: it is destroyed and the one below is shown again, as after Back */
    private void back() {
        current.pause().stop().destroy();
        current = below.pop();
        // restart then resume, as Android does for a stopped activity brought to the front again.
        current.restart().resume();
        settle();
    }

    public Activity current() {
        return current == null ? null : current.get();
    }

    /** Runs the main looper and starts the services the app has started, until both are idle */
    public void settle() {
        // At most 100 rounds, so a service that keeps starting services cannot loop forever. What
        // is left stays queued.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedService();
            if (started == null) {
                return;
            }
            ComponentName name = started.getComponent() != null ? started.getComponent()
                    : resolve(app.getPackageManager().resolveService(started, 0));
            // A start that nothing in the manifest matches is dropped.
            if (name != null) {
                // The round number is the start id, so ids repeat across calls to settle.
                service(name).withIntent(started).startCommand(0, round);
            }
        }
    }

    /** Runs the main looper for a while, so that the services' own threads can answer */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while, so it runs at least once even for 0 ms.
        do {
            settle();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets time pass on the screen shown, drawing a frame each 16 ms as the display does */
    public void animate(long millis) {
        View root = current().getWindow().getDecorView();
        // A view not yet laid out has size 0, which createBitmap refuses, hence at least 1×1.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long time = 0; time < millis; time += 16) {
            // Advances the looper's clock by 16 ms, so posted animation steps run. Real time does
            // not pass.
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(frame));
        }
    }

    /** Prints the screen's title and visible texts, and writes its screenshot */
    public List<String> show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        // E.g. the third screen shown, of AboutActivity, is "03-AboutActivity".
        String name = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // the frame the display shows after the first, once what the first draw asked for is done
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // An existing directory is fine. If the directory cannot be made, the FileOutputStream
        // below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }

    /** The texts of the visible text views under a view, in layout order */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private ServiceController<? extends Service> service(ComponentName name) {
        ServiceController<? extends Service> service = services.get(name.getClassName());
        if (service == null) {
            service = Robolectric.buildService(load(name).asSubclass(Service.class));
            services.put(name.getClassName(), service);
            // Created once per class. Later starts and binds reuse it.
            service.create();
        }
        return service;
    }

    private static ComponentName resolve(ResolveInfo info) {
        if (info == null) {
            return null;
        }
        // A service match fills serviceInfo and an activity match fills activityInfo.
        return info.serviceInfo != null ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
                : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static Class<?> load(ComponentName name) {
        try {
            return Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The loop goes on without the pause.
            Thread.currentThread().interrupt();
        }
    }
}
