package com.ixnotor.oncarecm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ixnotor.oncarecm.stubs.SensorDevice;
import com.ixnotor.oncarecm.stubs.Screen;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity as the program does, with the stand-ins a test attaches, and drives it
 * through its screens.
 */
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Screen screen;
    protected SensorDevice sensor;

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SensorDevice installSensor(double frequencyHz, double amplitudeG) throws Exception {
        sensor = new SensorDevice(frequencyHz, amplitudeG);
        sensor.install();
        return sensor;
    }

    protected void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    protected void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        screen = new Screen(activity);
        screen.idle();
    }

    /** Home tile "Connection", the stand-in found by discovery, its row tapped. */
    protected void connect() {
        screen.tap("ll_connection");
        sensor.announce(app());
        screen.idle();
        screen.tapText(SensorDevice.NAME);
        screen.waitSeconds(0.5);
    }

    protected int connectionIcon() {
        ImageView icon = (ImageView) screen.find("img_MenuIcon", 1);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    protected String lastToast() {
        screen.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void closeApp() {
        if (sensor != null)
            sensor.shutdown();
        if (controller != null)
            controller.pause().stop().destroy();
    }
}
