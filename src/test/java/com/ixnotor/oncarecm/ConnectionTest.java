/*
 * Tests connecting to the sensor. They cover the home screen before connecting, connecting from
 * the device list and the preferences this stores, automatic connection to the stored device at
 * start, and disconnecting and reconnecting. They also cover device info with and without a
 * sensor, a discovery that finds nothing, and a refused connection. Each result is checked through
 * the connection icon, the texts shown, the stored preferences or the last toast.
 */
package com.ixnotor.oncarecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnotor.oncarecm.stubs.SensorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTestBase {

    @Test
    public void startShowsHomeWithTitleAndFourTiles() {
        startApp();
        for (String tile : new String[] {"ll_live_measurement", "ll_route", "ll_connection", "ll_settings"})
            assertNotNull(tile, screen.find(tile, 1));
        for (String text : new String[] {"OnCareCM", "Live measurement", "Route", "Connection", "Settings"})
            assertNotNull(text, screen.findText(text));
        // Before any connection, the menu icon shows the not-connected drawable.
        assertEquals(R.drawable.img_menu_not_connected, connectionIcon());
    }

    @Test
    public void connectFromTheDeviceListStoresTheDevice() throws Exception {
        startConnected(20);
        assertEquals(R.drawable.img_menu_connected, connectionIcon());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app());
        // Connecting stores the device's name and MAC under these keys; the empty default makes a
        // missing key fail the comparison.
        assertEquals(SensorDevice.NAME, prefs.getString("PREF_KEY_LAST_DEVICE_NAME", ""));
        assertEquals(SensorDevice.MAC, prefs.getString("PREF_KEY_LAST_DEVICE_MAC_ADDRESS", ""));
    }

    @Test
    public void startConnectsToTheLastDevice() throws Exception {
        installSensor(20, 1);
        // Both keys are written before startApp so that the activity finds them when it is
        // created. connect() is never called, so the connected icon can only come from the stored
        // device.
        setPreference("PREF_KEY_LAST_DEVICE_NAME", SensorDevice.NAME);
        setPreference("PREF_KEY_LAST_DEVICE_MAC_ADDRESS", SensorDevice.MAC);
        startApp();
        // The wait gives the automatic connection time to finish before the icon is checked.
        screen.waitSeconds(0.5);
        assertEquals(R.drawable.img_menu_connected, connectionIcon());
    }

    @Test
    public void disconnectFromTheConnectionPopupThenConnectAgain() throws Exception {
        startConnected(20);
        screen.tap("rl_MenuButton", 1);
        screen.tapText("Disconnect OnCareCM");
        screen.waitSeconds(0.3);
        // After disconnecting, the icon falls back to the not-connected drawable, and the same
        // connect() flow must work again.
        assertEquals(R.drawable.img_menu_not_connected, connectionIcon());
        connect();
        assertEquals(R.drawable.img_menu_connected, connectionIcon());
    }

    @Test
    public void deviceInfoShowsTheSensorsDataWhileConnected() throws Exception {
        startConnected(20);
        screen.tap("rl_MenuButton", 2);
        screen.tapText("Device info");
        screen.waitSeconds(0.3);
        // The expected texts are the SensorDevice's name and MAC plus the fixed texts "1.0" and
        // "87 %".
        for (String text : new String[] {SensorDevice.NAME, SensorDevice.MAC, "1.0", "87 %"})
            assertNotNull(text, screen.findText(text));
    }

    @Test
    public void deviceInfoWithoutSensorShowsNotConnected() {
        startApp();
        screen.tap("rl_MenuButton", 2);
        screen.tapText("Device info");
        assertNotNull(screen.findText(activity.getString(R.string.sInfoDialogDeviceNotConnected)));
        // With no device, the table of device details is absent, not just empty.
        assertTrue(screen.find("tl_DeviceInfos", 1) == null);
    }

    @Test
    public void noDeviceFoundGivesTheNoDevicesRow() {
        startApp();
        screen.tap("ll_connection");
        // A discovery-finished broadcast with no device announced makes the dialog show its
        // no-devices row.
        app().sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        screen.idle();
        assertNotNull(screen.findText(activity.getString(R.string.sBtDeviceDialogNoDevicesFound)));
    }

    @Test
    public void failedConnectGivesToastAndNotConnectedIcon() throws Exception {
        installSensor(20, 1);
        // refuseConnect is set before startApp and connect, so the attempt from the list fails and
        // the app shows sConnectError.
        sensor.refuseConnect();
        startApp();
        connect();
        assertEquals(activity.getString(R.string.sConnectError), lastToast());
        assertEquals(R.drawable.img_menu_not_connected, connectionIcon());
    }
}
