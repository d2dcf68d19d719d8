/*
 * Shared base for the Robolectric screen tests. It installs a SensorDevice, writes shared
 * preferences, starts MainActivity through an ActivityController and wraps the activity in a
 * Screen that taps, drags and waits. Tests call the helpers in order: installSensor before
 * startApp, and startApp before connect and measure. Other helpers read the live screen's private
 * chart data by reflection, write a CSV measurement for load, and read the connection icon or the
 * latest toast. closeApp shuts down the sensor and the activity after each test.
 */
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

    /**
     * The sensor is kept in a field so that closeApp can shut it down.
     */
    protected SensorDevice installSensor(double frequencyHz, double amplitudeG) throws Exception {
        sensor = new SensorDevice(frequencyHz, amplitudeG);
        sensor.install();
        return sensor;
    }

    protected void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        // Only Integer, Boolean and String values are handled; any other type fails with a
        // ClassCastException in the String cast.
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        // commit writes synchronously, so the value is already stored when startApp creates the
        // activity.
        e.commit();
    }

    protected void startApp() {
        // setup takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        screen = new Screen(activity);
        // idle runs the work queued on the main looper before a test looks at the screen.
        screen.idle();
    }

    /** The app started with a sensor of this signal frequency, connected. */
    protected void startConnected(double frequencyHz) throws Exception {
        installSensor(frequencyHz, 1);
        startApp();
        connect();
    }

    /** Home tile "Connection", the stand-in found by discovery, its row tapped. */
    protected void connect() {
        screen.tap("ll_connection");
        // The announce comes after the Connection tile is tapped, so the device list is already
        // open to show the device.
        sensor.announce(app());
        screen.idle();
        screen.tapText(SensorDevice.NAME);
        // The half second gives the connection time to finish before the caller checks its result.
        screen.waitSeconds(0.5);
    }

    /** Home tile "Live measurement", then Start; waits until the measurement and its spectra are done. */
    protected void measure(double seconds) {
        screen.tap("ll_live_measurement");
        screen.waitSeconds(0.3);
        screen.tap("ll_StartStopMeasurement");
        screen.waitSeconds(0.5);
        // The measurement is over when the start text returns; waitForText gives up after the
        // given seconds, and the assertion then fails.
        org.junit.Assert.assertTrue("measurement done", screen.waitForText(activity.getString(R.string.sMeasurementStart), seconds));
        screen.waitSeconds(0.5);
    }

    /** The live screen's private field, as the charts show it. */
    @SuppressWarnings("unchecked")
    protected <T> T liveField(String name) throws Exception {
        Object live = activity.getFragmentManager().findFragmentByTag("FRAGMENT_LIVE_MEASUREMENT");
        // getDeclaredField finds only fields declared on the fragment's own class and throws
        // NoSuchFieldException for an unknown name.
        java.lang.reflect.Field f = live.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(live);
    }

    /** The frequency of the highest bin of the first acceleration spectrum. */
    protected float spectrumPeakHz() throws Exception {
        java.util.ArrayList<com.ixnotor.oncarecm.line_chart.CLineSerie> spectra = liveField("m_aLineSeriesFrequency");
        com.ixnotor.oncarecm.line_chart.CDataSourceXValues bins = liveField("m_DataSourceXAxisFrequency");
        // This is a linear search for the largest value in the first series; on a tie the earlier
        // bin wins, because only a strictly greater value moves peak.
        int peak = 0;
        for (int i = 0; i < spectra.get(0).GetCountOfValue(); i++)
            if (spectra.get(0).GetValue(i) > spectra.get(0).GetValue(peak))
                peak = i;
        // Bin labels can be padded and use a decimal comma, so they are trimmed and the comma is
        // replaced before parsing: a label " 31,25" gives 31.25.
        return Float.parseFloat(bins.GetValue(peak).trim().replace(',', '.'));
    }

    /** Writes Measurement/NAME/NAME.csv as the app writes it: a sine per channel, in mG. */
    protected java.io.File writeMeasurement(String name, int channels, int count, int rate, double hz) throws Exception {
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "OnCareCM/Measurement/" + name);
        dir.mkdirs();
        // The header rows follow the layout the app reads. Sensor type is 7 for three channels and
        // 1 otherwise, and the time header always names X, Y and Z.
        StringBuilder csv = new StringBuilder("CSV OnCare CM file\nFile name," + name + ".csv\nCSV file created,1700000000000,2023-11-14 22:13:20\n"
                + "Resource file,\n\n\nComment,test, bearing noisy\n\nMeasuring location,Hall A\nApplication version,1.0\nOnCareCM device,OnCareCM-01\n"
                + "Sensor name,AS1100\nInternal sensor,false\nSensor type," + (channels == 3 ? 7 : 1) + "\nSensor sensity,100.0,(mV/G)\n"
                + "Channels," + channels + "\nSample count," + count + "\nSample rate," + rate + ",(Hz)\nMeasurement status,3\n"
                + "Measurement start time,1700000000000,2023-11-14 22:13:20\n\n\n\n\n\n\nTIMESERIES\nTime (ms),X,Y,Z,(mG)");
        for (int i = 0; i < count; i++) {
            // The first time is written as " 0" and the rest as milliseconds with two decimals: at
            // rate 1250, sample 1 is 0.80 and sample 2 is 1.60. Locale.US keeps the decimal point.
            csv.append(i == 0 ? "\n 0" : "\n" + String.format(java.util.Locale.US, "%.2f", i * 1000.0 / rate));
            // Channel c gets amplitude 1000/(c+1), so three channels have 1000, 500 and about
            // 333.3 mG, all at frequency hz.
            for (int c = 0; c < channels; c++)
                csv.append(',').append(String.format(java.util.Locale.US, "%.4f", 1000 / (c + 1.0) * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        java.io.File file = new java.io.File(dir, name + ".csv");
        java.nio.file.Files.write(file.toPath(), csv.toString().getBytes("UTF-8"));
        return file;
    }

    /** Live screen, Load, the file's row: its signal and spectra in the charts. */
    protected void load(String name) {
        screen.tap("ll_live_measurement");
        screen.waitSeconds(0.3);
        screen.tap("ll_BtnLoadMeasurement");
        screen.tapText(name + ".csv");
        screen.waitSeconds(1.5);
    }

    protected int connectionIcon() {
        ImageView icon = (ImageView) screen.find("img_MenuIcon", 1);
        // This returns the resource id the icon's drawable was created from, so tests can compare
        // it with R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    protected String lastToast() {
        // idle runs first so that a toast posted by pending work is shown before it is read.
        screen.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void closeApp() {
        if (sensor != null)
            sensor.shutdown();
        if (controller != null) {
            // The IllegalStateException is caught so that teardown does not fail the test.
            try {
                controller.pause().stop().destroy();
            } catch (IllegalStateException e) {
                // the live screen commits a fragment change while the activity is destroyed
            }
        }
    }
}
