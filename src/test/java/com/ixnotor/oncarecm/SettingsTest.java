/*
 * Robolectric tests for the settings screen, the user manual menu item and the exit question on
 * the home screen. Each choice is checked in the default SharedPreferences, where list settings
 * are stored as the index of the chosen entry rather than its text. Each choice is then checked
 * again in what the screen shows afterwards.
 */
package com.ixnotor.oncarecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void unitOfAccelerationIsStoredAsIndexAndTheChartsFollowIt() throws Exception {
        // The sensor is installed before startApp, but connect runs only after the unit is chosen,
        // so the live chart is built with mG.
        installSensor(31.25, 1);
        startApp();
        screen.tap("ll_settings");
        screen.tapText("Unit of acceleration");
        screen.tapText("mG");
        // mG is stored as entry index 1.
        assertEquals(1, prefs().getInt("PREF_KEY_UNIT_OF_MEASUREMENT", -1));
        screen.back();
        screen.tap("ll_settings");
        assertNotNull("the stored unit is shown again", screen.findText("mG"));
        screen.back();
        connect();
        screen.tap("ll_live_measurement");
        assertNotNull(screen.findText("x(t)/mG"));
    }

    @Test
    public void languageIsStoredAsIndexAndTheSettingsComeBackInIt() {
        startApp();
        screen.tap("ll_settings");
        Object before = activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS");
        screen.tapText(activity.getString(R.string.sSettingsLanguage));
        screen.tapText("English");
        assertEquals(1, prefs().getInt("PREF_KEY_LANGUAGE", -1));
        // Changing the language rebuilds the settings fragment, so a new instance takes the tag.
        assertNotSame(before, activity.getFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS"));
        assertNotNull("the chosen language is shown", screen.findText("English"));
        // Index 1 maps to the tag en, and the JVM default Locale follows it.
        assertEquals("en", new com.ixnotor.oncarecm.app_objects.CApplicationSettings(app()).GetLanguageTag());
        assertEquals("en", java.util.Locale.getDefault().getLanguage());
    }

    @Test
    public void connectAutomaticallyAndServerAddressAreStored() {
        startApp();
        screen.tap("ll_settings");
        screen.tapText(activity.getString(R.string.sSettingsConnectToOnCareCM));
        // One tap turns the setting off; reading with a default of true makes a missing key fail
        // the check.
        assertFalse(prefs().getBoolean("PREF_KEY_CONNECT_TO_ONCARECM", true));
        screen.tapText(activity.getString(R.string.sSettingsServerIPAddress));
        // edit and button1 are the ids of the platform's preference text field and its positive
        // button.
        screen.type("edit", "127.0.0.1");
        screen.tap("button1");
        assertEquals("127.0.0.1", prefs().getString("PREF_KEY_SERVER_IP_ADDRESS", ""));
    }

    @Test
    public void userManualOpensThePdfInAViewer() {
        startApp();
        // The second view with id rl_MenuButton opens the menu.
        screen.tap("rl_MenuButton", 2);
        screen.tapText(activity.getString(R.string.sMenuItemUserManual));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals("USER_MANUAL_EN.pdf", pdf.getName());
        assertTrue("copied from the app's assets at start", pdf.isFile());
    }

    @Test
    public void userManualWithoutFileDoesNothing() {
        startApp();
        // Deleting the copied manual after start leaves the menu item with nothing to open.
        new File(Environment.getExternalStorageDirectory(), "OnCareCM/Manual/USER_MANUAL_EN.pdf").delete();
        screen.tap("rl_MenuButton", 2);
        screen.tapText(activity.getString(R.string.sMenuItemUserManual));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void userManualWithoutViewerLeavesTheAppAsItIs() {
        startApp();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, as on a device without a PDF viewer.
        shadowOf(app()).checkActivities(true);
        screen.tap("rl_MenuButton", 2);
        screen.tapText(activity.getString(R.string.sMenuItemUserManual));
        // The home screen is still shown, so the app handles that failure.
        assertNotNull("still home", screen.find("ll_settings", 1));
    }

    @Test
    public void backOnHomeAsksAndYesCloses() {
        startApp();
        screen.back();
        // ll_Btn1 answers No.
        screen.tap("ll_Btn1");
        assertFalse("No stays", activity.isFinishing());
        screen.back();
        assertNotNull(screen.findText(activity.getString(R.string.sFinishAppText)));
        // ll_Btn2 answers Yes.
        screen.tap("ll_Btn2");
        assertTrue(activity.isFinishing());
    }
}
