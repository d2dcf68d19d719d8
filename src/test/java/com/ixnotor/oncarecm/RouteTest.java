/*
 * Robolectric tests for the route workflow against a local RouteServer stub: login, route
 * download, walking the measuring points, measuring, comments, deactivation, pictures,
 * synchronising and erasing. Before each test, a fresh copy of the stub data goes into a temporary
 * folder, and the server address preference is set to 127.0.0.1. The downloaded route under
 * OnCareCM/Route keeps one folder per section and point, so point 101 of section 1 lives in 1/101
 * with its CSV and picture. The Pump house route has three points, uploaded as 101, 102 and 201;
 * Compressors has one. The helpers build on each other: login, then startRoute, then
 * measureFirstPoint.
 */
package com.ixnotor.oncarecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ixnotor.oncarecm.activity.CShowPicture;
import com.ixnotor.oncarecm.stubs.RouteServer;
import com.ixnotor.oncarecm.stubs.Screen;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RouteServer server;
    private File serverData;

    @Before
    public void startServer() throws Exception {
        // The data is copied so that uploads and changes land in the temporary copy, not in
        // stubs/route-server-data.
        serverData = folder.newFolder("route-server");
        FileUtils.copyDirectory(new File("stubs/route-server-data"), serverData);
        server = new RouteServer(serverData);
        server.start();
        // Stored before any test calls startApp, so the app reaches the local stub.
        setPreference("PREF_KEY_SERVER_IP_ADDRESS", "127.0.0.1");
    }

    @After
    public void stopServer() throws Exception {
        // Runs after every test, including those that stopped and restarted the server.
        server.stop();
    }

    private File route() {
        return new File(Environment.getExternalStorageDirectory(), "OnCareCM/Route");
    }

    private void login(String user, String password) {
        screen.tap("ll_route");
        screen.type("ed_Username", user);
        screen.type("ed_Password", password);
        screen.tap("ll_Btn2");
        // Gives the login request time to complete before the caller checks the result.
        screen.waitSeconds(1);
    }

    /** Login, the route "Pump house" from the list, its loading, Start. */
    private void startRoute() {
        login("alice", "secret");
        // Waits up to 10 for the server's route list; Pump 1 appears once the chosen route has
        // been downloaded.
        assertTrue(screen.waitForText("Pump house", 10));
        screen.tapText("Pump house");
        assertTrue(screen.waitForText("Pump 1", 10));
        // Starts the route at its first measuring point, 101.
        screen.tap("ll_RouteStartContinue");
    }

    /** With the sensor connected, the route started and its first point measured. */
    private void measureFirstPoint() throws Exception {
        // The sensor must be connected and its ADC flag set before the route starts, so that the
        // selected point can be measured.
        startConnected(39.0625);
        sensor.adcEnabled = true;
        startRoute();
        measureSelectedPoint();
    }

    private void measureSelectedPoint() {
        screen.tap("ll_MeasuringPointStartStop");
        // Waits up to 30 for the done text, then a short extra wait before the caller reads files
        // or icons.
        assertTrue(screen.waitForText(activity.getString(R.string.sRouteMeasuringDone), 30));
        screen.waitSeconds(0.3);
    }

    private List<String> csv(String path) throws Exception {
        return Files.readAllLines(new File(route(), path).toPath());
    }

    private int icon(String idName, int n) {
        // Returns the resource id that the n-th view with this id was drawn from, so status icons
        // can be compared by resource.
        return shadowOf(((ImageView) screen.find(idName, n)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() {
        startApp();
        login("alice", "wrong");
        assertNotNull(screen.findText(activity.getString(R.string.sLoginIncorrectUsernameOrPassword)));
    }

    @Test
    public void loginWithoutServerCannotConnect() throws Exception {
        // The server is down before the app starts, so the login reaches nothing.
        server.stop();
        startApp();
        login("alice", "secret");
        assertTrue(screen.waitForText(activity.getString(R.string.sLoginUnableToConnect), 15));
        // Restarted so that stopServer has a running server to stop.
        server.start();
    }

    @Test
    public void pickedRouteIsDownloadedWithItsPictures() throws Exception {
        startApp();
        login("alice", "secret");
        // Every route in the server's list is shown after login, not only the one picked.
        assertNotNull(screen.findText("Weekly round"));
        assertNotNull(screen.findText("Compressors"));
        screen.tapText("Pump house");
        assertTrue(screen.waitForText("Fan 2", 10));
        // Picking the route downloads Route.xml and the point pictures into the route folder, and
        // stores the user name in preferences.
        assertTrue(new File(route(), "Route.xml").isFile());
        assertTrue(new File(route(), "1/101/VCResource.jpg").isFile());
        assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(app()).getString("PREF_KEY_ROUTE_USERNAME", ""));
    }

    @Test
    public void interruptedRouteContinuesWithoutLogin() {
        startApp();
        startRoute();
        // Moves to point index 1 before the break; that index is what the test checks after the
        // restart.
        screen.tap("ll_BtnNextMeasuringPoint");
        screen.tap("ll_RouteBreak");
        // Closing and restarting the app shows that the break state survives in preferences.
        closeApp();
        startApp();
        // No login this time: the stored route offers Continue straight away.
        screen.tap("ll_route");
        assertTrue(screen.waitForText(activity.getString(R.string.sRouteContinue), 10));
        screen.tap("ll_RouteStartContinue");
        assertNotNull("the saved point is selected again", screen.findText(activity.getString(R.string.sRouteMeasuringPointDetails)));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_KEY_CUR_MEASURING_POINT_INDEX", -1));
    }

    @Test
    public void walkingTheRouteWithNextPreviousBreakAndBack() {
        startApp();
        startRoute();
        // Two steps from point 101 reach the last point, Fan bearing.
        screen.tap("ll_BtnNextMeasuringPoint");
        screen.tap("ll_BtnNextMeasuringPoint");
        assertNotNull(screen.findText("Fan bearing"));
        assertFalse("last point: no next", screen.find("ll_BtnNextMeasuringPoint", 1).isEnabled());
        screen.tap("ll_BtnPreviousMeasuringPoint");
        assertNotNull(screen.findText("Motor NDE"));
        screen.tap("ll_RouteBreak");
        // The break stores section index 0 and point index 1, so the second point belongs to the
        // first section.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_KEY_CUR_SECTION_INDEX", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_KEY_CUR_MEASURING_POINT_INDEX", -1));
        // The first back returns to the section list; the second asks whether to break off the
        // route, and ll_Btn2 confirms and returns home.
        screen.back();
        assertNotNull("back to the sections", screen.findText("Fan 2"));
        screen.back();
        assertNotNull(screen.findText(activity.getString(R.string.sRouteMeasurementBreakText)));
        screen.tap("ll_Btn2");
        assertNotNull("home", screen.find("ll_settings", 1));
    }

    @Test
    public void routeOfASinglePointOffersNoNextPoint() {
        startApp();
        login("alice", "secret");
        assertTrue(screen.waitForText("Compressors", 10));
        screen.tapText("Compressors");
        assertTrue(screen.waitForText("Compressor 1", 10));
        screen.tap("ll_RouteStartContinue");
        // With only one point, both Next and Previous are disabled.
        assertFalse(screen.find("ll_BtnNextMeasuringPoint", 1).isEnabled());
        assertFalse(screen.find("ll_BtnPreviousMeasuringPoint", 1).isEnabled());
    }

    @Test
    public void measuringAPointWritesItsCsvAndStatus() throws Exception {
        measureFirstPoint();
        List<String> lines = csv("1/101/101.csv");
        // Status 3 marks a measured point.
        assertTrue(lines.contains("Measurement status,3"));
        assertTrue(lines.contains("Sample rate,1250,(Hz)"));
        assertTrue(lines.contains("User name,alice"));
        // Subtracting 2 leaves out the TIMESERIES line and the column header after it, so this
        // counts the data rows: 1024 samples.
        assertEquals(1024, lines.size() - lines.indexOf("TIMESERIES") - 2);
        // The point shows the all-values icon, and its section the some-values icon, because the
        // section's other point is still open.
        assertEquals(R.drawable.img_measurement_status_all_values, icon("img_MeasuringStatus", 1));
        assertEquals(R.drawable.img_measurement_status_some_values, icon("img_MeasuringPointSectionStatus", 1));
    }

    @Test
    public void detailsCommentIsWrittenIntoThePointsCsv() throws Exception {
        startApp();
        startRoute();
        screen.tap("ll_MeasuringPointDetails");
        assertNotNull(screen.findText("Radial, drive end"));
        assertNotNull(screen.findText("Magnet, Probe"));
        screen.type("ed_Comment", "Bearing noisy");
        // Each OK writes the comment into the point's CSV at once, and a second comment replaces
        // the first.
        screen.tap("ll_BtnOK");
        assertTrue(csv("1/101/101.csv").contains("Comment,Bearing noisy"));
        screen.type("ed_Comment", "Bearing fixed");
        screen.tap("ll_BtnOK");
        assertTrue(csv("1/101/101.csv").contains("Comment,Bearing fixed"));
    }

    @Test
    public void deactivatingAndActivatingAPoint() throws Exception {
        startApp();
        startRoute();
        screen.tap("ll_MeasuringPointDetails");
        screen.tap("ll_MeasuringPointActAndDeactivate");
        // Deactivating writes status 2 and turns the button into Activate; activating again writes
        // status 0.
        assertTrue(csv("1/101/101.csv").contains("Measurement status,2"));
        assertNotNull(screen.findText(activity.getString(R.string.sRouteMeasuringPointDetailsActivate)));
        screen.tap("ll_MeasuringPointActAndDeactivate");
        assertTrue(csv("1/101/101.csv").contains("Measurement status,0"));
    }

    @Test
    public void measuredPointsChartsWithSaveAndEmail() throws Exception {
        measureFirstPoint();
        screen.tap("ll_MeasuringPointDetails");
        screen.tap("ll_Measurement");
        screen.waitSeconds(1.5);
        // The axis label uses m/s², the default unit.
        assertNotNull(screen.findText("x(t)/m/s²"));
        screen.tap("ll_MeasurementTabFrequency");
        assertNotNull(screen.findText("x(f)/m/s²"));
        screen.tap("ll_BtnSaveMeasurement");
        screen.type("ed_MeasurmentName", "motor");
        screen.tap("ll_Btn2");
        screen.waitSeconds(3);
        // A route point's measurement is saved in the general Measurement folder, not under the
        // route.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "OnCareCM/Measurement/motor/motor.csv").isFile());
        screen.tap("ll_BtnEmailMeasurement");
        // A new name avoids the existing-name question, since motor was just saved.
        screen.type("ed_MeasurmentName", "motor mail");
        screen.tap("ll_Btn2");
        screen.waitSeconds(3);
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    }

    @Test
    public void pointPictureIsShownReplacedAndDeleted() throws Exception {
        startApp();
        startRoute();
        screen.tap("ll_MeasuringPointResource");
        ShadowActivity.IntentForResult show = shadowOf(activity).getNextStartedActivityForResult();
        // The viewer gets the path of the downloaded picture in the FilePath extra.
        assertTrue(show.intent.getStringExtra("FilePath").endsWith("1/101/VCResource.jpg"));

        // Android starts the viewer; New takes a picture from the chooser
        ActivityController<CShowPicture> viewer = Robolectric.buildActivity(CShowPicture.class, show.intent).setup();
        // Wraps the viewer in a Screen so its views can be tapped by id.
        Screen pictureScreen = new Screen(viewer.get());
        pictureScreen.tap("ll_NewPicture");
        ShadowActivity.IntentForResult chooser = shadowOf(viewer.get()).getNextStartedActivityForResult();
        File picture = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        FileUtils.copyFile(new File("stubs/picture.jpg"), picture);
        shadowOf(viewer.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(viewer.get().isFinishing());
        // The viewer ends with result code 200 after a new picture; the next line forwards that
        // result to the main activity, as Android would.
        assertEquals(200, shadowOf(viewer.get()).getResultCode());
        shadowOf(activity).receiveResult(show.intent, 200, shadowOf(viewer.get()).getResultIntent());
        viewer.pause().stop().destroy();
        // The new picture is stored under the point number, as 101.jpg, and the downloaded
        // VCResource.jpg is removed.
        assertTrue(new File(route(), "1/101/101.jpg").isFile());
        assertFalse(new File(route(), "1/101/VCResource.jpg").exists());

        screen.tap("ll_MeasuringPointResource");
        show = shadowOf(activity).getNextStartedActivityForResult();
        viewer = Robolectric.buildActivity(CShowPicture.class, show.intent).setup();
        pictureScreen = new Screen(viewer.get());
        // Delete asks for confirmation, and ll_Btn2 confirms it.
        pictureScreen.tap("ll_DeletePicture");
        pictureScreen.tap("ll_Btn2");
        // Result code 100 follows a delete; the file is already gone even though this result is
        // never forwarded to the main activity.
        assertEquals(100, shadowOf(viewer.get()).getResultCode());
        assertFalse(new File(route(), "1/101/101.jpg").exists());
        viewer.pause().stop().destroy();
    }

    @Test
    public void syncUploadsEveryPointAndClearsTheRoute() throws Exception {
        measureFirstPoint();
        screen.tap("ll_BtnNextMeasuringPoint");
        // Attaches a picture to the second point; it is uploaded later as 102.jpg.
        screen.tap("ll_MeasuringPointResource");
        File picture = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        FileUtils.copyFile(new File("stubs/picture.jpg"), picture);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        screen.idle();
        // Deactivates the second and third points so that no point stays open.
        for (int point = 0; point < 2; point++) {
            screen.tap("ll_MeasuringPointDetails");
            screen.tap("ll_MeasuringPointActAndDeactivate");
            screen.back();
            screen.tap("ll_BtnNextMeasuringPoint");
        }
        screen.tap("ll_RouteSynchronize");
        // ll_Btn3 chooses synchronising in this dialog, while ll_Btn2 chooses erasing in
        // erasingTheLocalRoute.
        screen.tap("ll_Btn3");
        assertTrue(screen.waitForText(activity.getString(R.string.sRouteMeasurementSyncCompletedText), 20));
        // The server receives the three point CSVs and the one attached picture, and no other
        // file.
        assertEquals(new HashSet<>(Arrays.asList("101.csv", "102.csv", "102.jpg", "201.csv")), new HashSet<>(server.uploads()));
        assertTrue(new String(Files.readAllBytes(new File(serverData, "uploads/101.csv").toPath())).contains("Measurement status,3"));
        screen.tap("ll_Btn1");
        assertNotNull("home", screen.find("ll_settings", 1));
        // After sync the local route folder is emptied but kept.
        assertEquals(0, route().list().length);
    }

    @Test
    public void incompleteRouteIsNotSynchronised() {
        startApp();
        startRoute();
        screen.tap("ll_RouteSynchronize");
        screen.tap("ll_Btn3");
        // The route has points still at status 0, so sync is refused and nothing is uploaded.
        assertNotNull(screen.findText(activity.getString(R.string.sRouteNotCompletelyText)));
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void erasingTheLocalRoute() {
        startApp();
        startRoute();
        screen.tap("ll_RouteSynchronize");
        // Erasing needs a second confirmation before the route folder is emptied.
        screen.tap("ll_Btn2");
        screen.tap("ll_Btn2");
        assertNotNull("home", screen.find("ll_settings", 1));
        assertEquals(0, route().list().length);
    }
}
