/*
 * Base for Robolectric tests that drive the real app from MainActivity. Before each test it clears
 * the BulbManager singleton, grants the Bluetooth scan and connect permissions and enables the
 * default adapter; after each test it pauses, stops and destroys any started activity. Helpers
 * start the activity, open sections by clicking the buttons MainActivity adds, advance the main
 * looper by fixed amounts of time, and read list rows and nested fragments. The helpers that touch
 * activity need start() to have run first.
 */
package com.solvarel.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.widget.LinearLayout;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from MainActivity with a fresh BulbManager, as a first run does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Null until start(), and reset to null by stopApp.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetManager() throws Exception {
        // Setting the private static "instance" field to null makes the next getInstance build a
        // new manager that loads its configuration afresh. Tests also call resetManager mid-test
        // to act out a process restart.
        Field instance = BulbManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopApp() {
        // Null when no activity was started or stopApp already ran, which makes a second call,
        // such as the one after ColorPickerTest's own calls, do nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Opens section 0 Bulbs, 1 Scenes, 2 Setup or 3 About by its button.
     */
    protected void showSection(int index) {
        ((LinearLayout) activity.findViewById(R.id.sections)).getChildAt(index).performClick();
        // 100 ms lets the scheduled fragment transaction run.
        idle(100);
    }

    /**
     * Passed to every SimulatedBulb these tests build, and also the frame expected wherever full
     * red with the bulb on is sent.
     */
    protected static final byte[] RED_ON = {1, 0, 0, 0, 1, 0, 1, (byte) 255, 0, 0};
    protected static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * A bulb in range, found by the Setup section's scan and connected.
     */
    protected SimulatedBulb connectBulb() {
        SimulatedBulb bulb = new SimulatedBulb(ADDRESS, RED_ON);
        // Opening Setup starts the scan, and the 1500 ms idle lets the scan, the connection and
        // the first notification complete; the bulb's state is UnconfiguredConnected afterwards.
        bulb.advertise();
        showSection(2);
        idle(1500);
        return bulb;
    }

    protected void configure(String name, BulbType type) {
        // getBulbConfig also returns the cached config of a bulb that is connected but not set up.
        // addOrUpdate stores it in the configuration, which makes the bulb ConfiguredConnected.
        MIMBulbConfig config = manager().getBulbConfig(ADDRESS);
        config.setName(name);
        config.setType(type);
        manager().getConfig().addOrUpdate(config);
    }

    protected ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected Fragment detail() {
        // The fragment that the shown section holds in its own R.id.container, or null when
        // nothing is open inside it.
        return shown().getChildFragmentManager().findFragmentById(R.id.container);
    }

    protected List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a new row on each call. Header and
            // placeholder rows also carry R.id.text, so every row yields a string.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    protected int rowOf(ListView list, String text) {
        // Returns -1 when no row has that text.
        return rows(list).indexOf(text);
    }

    protected static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due, including
        // delayed Bluetooth callbacks and timeouts.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    protected static BulbManager manager() {
        return BulbManager.getInstance();
    }
}
