package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.velnovel.android.mdm.Host;
import com.velnovel.android.mdm.client.common.data.MapSeries;
import com.velnovel.android.mdm.client.common.data.UsageStat;
import com.velnovel.android.mdm.client.common.fragment.MapDisabledFragment;
import com.velnovel.android.mdm.client.common.fragment.MapDisabledGoogleServicesFragment;
import com.velnovel.android.mdm.client.common.fragment.MapFragment;
import com.velnovel.android.mdm.client.common.interfaces.IUsageSeries;
import com.velnovel.android.mdm.common.sdk.entities.Location;
import com.velnovel.android.mdm.common.sdk.entities.PlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.Usage;
import com.velnovel.android.mdm.common.util.DataFormatter;
import com.velnovel.android.mdm.engine.MdmService;
import com.velnovel.android.mdm.engine.context.AppRegistry;
import com.velnovel.android.mdm.engine.context.LocationInfoManager;
import com.velnovel.android.mdm.engine.database.DatabaseManager;
import com.velnovel.android.mdm.engine.record.LocationFix;
import com.velnovel.android.mdm.service.usage.PersistentContextController;
import com.velnovel.android.mdm.util.CalendarTime;
import com.wifidata.view.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** The Maps screen: usage in clusters of markers by place and plan, or a message in the map's place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    private static final double[] LONDON = {51.5007, -0.1246}, NEAR_LONDON = {51.5034, -0.1196}, PARIS = {48.8584, 2.2945};
    private static final long MB = 1 << 20;
    private static final SphericalMercatorProjection WORLD = new SphericalMercatorProjection(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Activity activity;
    private MapFragment mapFragment;
    private GoogleMap map;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void theMapClustersTheUsageStoredAtPlacesAndATapShowsTheInfoWindow() throws Exception {
        startEngine();
        storeUsage(LONDON, 3 * MB);
        storeUsage(NEAR_LONDON, 2 * MB);
        storeUsage(PARIS, MB);
        openMapFromTheStart(true);

        assertTrue(activity instanceof MapsActivity);
        mapFragment = (MapFragment) ((MapsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        map = mapFragment.getMap();
        // the two places in London are one marker, Paris another, sized by their usage
        assertEquals(2, map.markers.size());
        Marker london = marker(PlanModeTypeEnum.Mobile, LONDON), paris = marker(PlanModeTypeEnum.Mobile, PARIS);
        assertEquals(DataFormatter.format(activity, 5 * MB), london.getTitle());
        assertEquals(DataFormatter.format(activity, MB), paris.getTitle());
        assertEquals(2 * paris.getWidth(), london.getWidth(), 1);
        assertEquals(((MapsActivity) activity).getThemeColor(R.attr.mobile), tint(london));

        // a drag that takes London out of view leaves Paris alone, at its full size
        Point at = screenPoint(LONDON);
        View mapView = mapFragment.getView();
        drag(mapView.getWidth() / 2f, mapView.getHeight() / 2f, (float) -at.x - 10, 0);
        assertEquals(1, map.markers.size());
        paris = marker(PlanModeTypeEnum.Mobile, PARIS);
        assertEquals(london.getWidth(), paris.getWidth());

        at = screenPoint(PARIS);
        tap((float) at.x, (float) at.y - paris.getHeight() / 2f);
        assertTrue(paris.isInfoWindowShown());
        assertTrue(Host.texts(activity.findViewById(R.id.content_frame)).contains(paris.getTitle()));
    }

    @Test
    public void withLocationBasedUsageOffTheScreenSaysSo() throws Exception {
        startEngine();
        PersistentContextController.setPreference(app.getContentResolver(), "map_location", "0");
        openMapFromTheStart(true);
        assertTrue(((MapsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapDisabledFragment);
        assertTrue(Host.texts(activity.findViewById(R.id.content_frame)).contains(activity.getString(R.string.Map_Message_LocationBasedUsageDisabled)));
    }

    @Test
    public void withoutPlayServicesTheScreenSaysSo() throws Exception {
        startEngine();
        openMapFromTheStart(false);
        assertTrue(((MapsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapDisabledGoogleServicesFragment);
        assertTrue(Host.texts(activity.findViewById(R.id.content_frame)).contains(activity.getString(R.string.Map_Message_GooglePlayServicesDisabled)));
    }

    /**
     * With tracking on, a fix from the location manager is stored on the engine's 4 arc-second
     * grid, and the engine holds its row as the location of the app usage it records next (the
     * per-app byte counters themselves come from /proc files, which this host does not have).
     */
    @Test
    public void theEngineStoresAFixGivenThroughTheLocationManagerForTheUsageItRecords() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startEngine();
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LONDON[0]);
        fix.setLongitude(LONDON[1]);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);

        long end = System.currentTimeMillis() + 10000;
        long row;
        while ((row = DatabaseUtils.longForQuery(DatabaseManager.getInstance().getDatabase(),
                "SELECT IFNULL(MAX(id), -1) FROM location WHERE latitude=51500000 AND longitude=-124444", null)) == -1) {
            assertTrue("the fix was not stored", System.currentTimeMillis() < end);
            host.settle(20);
        }
        assertEquals(row, LocationInfoManager.getInstance(app).getCurrentRecordId());
    }

    /** Each plan is clustered apart, so one place can hold a marker per plan, each in its plan's colour. */
    @Test
    public void plansAreClusteredApartAndTintedByPlan() {
        showMap(series(PlanModeTypeEnum.Mobile, LONDON, 3 * MB, PARIS, MB), series(PlanModeTypeEnum.Wifi, LONDON, MB));
        fit(LONDON, PARIS);

        assertEquals(3, map.markers.size());
        Marker mobile = marker(PlanModeTypeEnum.Mobile, LONDON), wifi = marker(PlanModeTypeEnum.Wifi, LONDON);
        assertEquals(2 * wifi.getWidth(), mobile.getWidth(), 1);
        assertEquals(((MapsActivity) activity).getThemeColor(R.attr.mobile), tint(mobile));
        assertEquals(((MapsActivity) activity).getThemeColor(R.attr.wifi), tint(wifi));
    }

    /** A camera change while a finger is down keeps the clusters; they follow when it is lifted. */
    @Test
    public void aCameraChangeDuringAGestureKeepsTheClusters() {
        showMap(series(PlanModeTypeEnum.Mobile, LONDON, 3 * MB, PARIS, MB));
        fit(LONDON, PARIS);
        View root = activity.findViewById(R.id.map_root_layout);
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;

        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        fit(PARIS, PARIS);
        assertEquals(2, map.markers.size());
        root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + 50, y));
        root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + 50, y));
        assertEquals(1, map.markers.size());
    }

    /** The engine with a SIM on a mobile network, its reporter pointed at the local server. */
    private void startEngine() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimOperator("310260");
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName("Carrier");
        phone.setSubscriberId("310260000000001");
        // a new process (Host starts over the rest): the engine's statics of an earlier test are gone
        ReflectionHelpers.setStaticField(MdmService.class, "initialized", false);
        ReflectionHelpers.setStaticField(LocationInfoManager.class, "instance", null);
        host = new Host();
        long end = System.currentTimeMillis() + 10000;
        while (!MdmService.isInitialized() || DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getDatabase(), "operators") == 0) {
            assertTrue("the engine did not start", System.currentTimeMillis() < end);
            host.settle(20);
        }
        app.sendBroadcast(new Intent("com.velnovel.android.mdm.TERMS_OF_USE").putExtra("accepted", true));
        host.settle(500);
    }

    /** Usage of an app on the mobile plan, this hour, at the place, as the engine stores it. */
    private void storeUsage(double[] place, long bytes) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10101;
        shadowOf(app.getPackageManager()).installPackage(info);
        DatabaseManager database = DatabaseManager.getInstance();
        long location = database.insertLocation(new LocationFix.Builder(place[0], place[1], 4).build());
        CalendarTime hour = new CalendarTime(true, System.currentTimeMillis());
        hour.zeroMinuteAndBelow();
        database.getDatabase().execSQL("INSERT INTO app_stats (operator_id, net_type_id, wifi_id, package_id, location_id, start_time, gmt_offset, bytes_ul, bytes_dl)"
                + " SELECT o._id, 3, -1, ?, ?, ?, 0, 0, ? FROM operators AS o JOIN plans AS p ON o.plan_id=p.plan_id WHERE p.plan_name='Mobile-Home'",
                new Object[] {AppRegistry.getInstance().getRecordByPackage(info.packageName).rowId, location, hour.format2(), bytes});
    }

    /** The app started from its icon, with the terms accepted and the map the last screen shown. */
    private void openMapFromTheStart(boolean playServices) {
        if (playServices) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit().putString("last_activity", MapsActivity.class.getName()).commit();
        host.launch();
        activity = host.followAll(false);
        host.settle(1000);
    }

    /** The map screen, its map fragment given the series as the screen gives them. */
    private void showMap(IUsageSeries... series) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        mapFragment = MapFragment.newInstance();
        ((MapsActivity) activity).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mapFragment).commit();
        ((MapsActivity) activity).getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map = mapFragment.getMap();
        mapFragment.setUsageSeries(Arrays.asList(series), false);
        mapFragment.showMap();
    }

    /** Moves the camera to fit both places, as the screen does to fit its usage. */
    private void fit(double[] a, double[] b) {
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(Math.min(a[0], b[0]), Math.min(a[1], b[1])),
                new LatLng(Math.max(a[0], b[0]), Math.max(a[1], b[1]))), activity.getResources().getDimensionPixelSize(R.dimen.map_padding)));
    }

    /** A series of the plan with the usage at each place: a place, then its bytes. */
    private static IUsageSeries series(PlanModeTypeEnum mode, Object... placesAndBytes) {
        PlanConfig plan = new PlanConfig();
        plan.setPlanMode(mode);
        MapSeries series = new MapSeries(plan);
        for (int i = 0; i < placesAndBytes.length; i += 2) {
            double[] place = (double[]) placesAndBytes[i];
            Location location = new Location();
            location.setLatitudeE6((int) (place[0] * 1e6));
            location.setLongitudeE6((int) (place[1] * 1e6));
            Usage usage = new Usage();
            usage.setLocation(location);
            usage.setDate(new Date(0));
            usage.setBytesUsed((Long) placesAndBytes[i + 1]);
            series.addStat(new UsageStat(usage));
        }
        return series;
    }

    private Marker marker(PlanModeTypeEnum plan, double[] place) {
        for (Marker marker : map.markers) {
            LatLng position = marker.getPosition();
            if (marker.getSnippet().equals(plan.name()) && Math.abs(position.latitude - place[0]) < 0.01 && Math.abs(position.longitude - place[1]) < 0.01) {
                return marker;
            }
        }
        throw new AssertionError("no " + plan + " marker at " + place[0] + "," + place[1]);
    }

    /** The colour at the middle of the marker's icon. */
    private static int tint(Marker marker) {
        return marker.options.icon.bitmap.getPixel(marker.getWidth() / 2, marker.getHeight() / 2);
    }

    /** Where the place is in the map's view, for the camera the map holds (256 dp tiles). */
    private Point screenPoint(double[] place) {
        View view = mapFragment.getView();
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * activity.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        Point point = WORLD.toPoint(new LatLng(place[0], place[1])), target = WORLD.toPoint(camera.target);
        return new Point((point.x - target.x) * scale + view.getWidth() / 2.0, (point.y - target.y) * scale + view.getHeight() / 2.0);
    }

    /** A tap at a point of the map's view, through the layout that watches the map's gestures. */
    private void tap(float x, float y) {
        drag(x, y, 0, 0);
    }

    private void drag(float x, float y, float dx, float dy) {
        View root = activity.findViewById(R.id.map_root_layout);
        int[] mapAt = new int[2], rootAt = new int[2];
        mapFragment.getView().getLocationInWindow(mapAt);
        root.getLocationInWindow(rootAt);
        x += mapAt[0] - rootAt[0];
        y += mapAt[1] - rootAt[1];
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        if (dx != 0 || dy != 0) {
            root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        }
        root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
