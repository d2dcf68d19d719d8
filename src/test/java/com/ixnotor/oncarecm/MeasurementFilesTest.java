/*
 * Robolectric tests for saving, emailing, loading and describing measurements kept under
 * OnCareCM/Measurement on external storage. Most tests first produce live samples with
 * measureWithSensor or write a file with writeMeasurement. They then drive the screen by view id
 * and check the written folder, the started intents, the chart series read through liveField, or
 * the last toast. Each saved measurement gets its own folder named after the measurement, holding
 * the CSV and any pictures; with no name typed, the folder is Measurement_0. pickPicture must
 * follow right after a tap that opens the image chooser, because it takes the next activity
 * started for result.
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
import android.widget.ListView;

import com.ixnotor.oncarecm.line_chart.CLineSerie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementFilesTest extends AppTestBase {

    /**
     * Parent folder of the per-measurement subfolders; tests build every expected path from it.
     */
    private File measurements() {
        return new File(Environment.getExternalStorageDirectory(), "OnCareCM/Measurement");
    }

    /**
     * The value 31.25 passed to startConnected is the spectrum peak that
     * savedMeasurementLoadsBackWithTheSameSamples expects after reloading.
     */
    private void measureWithSensor() throws Exception {
        startConnected(31.25);
        sensor.adcEnabled = true;
        measure(30);
    }

    /** The image chooser is another app: it answers with a picture file. */
    private void pickPicture() throws Exception {
        // Copying the stub image to external storage gives the app a readable file URI, as a real
        // chooser result would.
        File picture = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        org.apache.commons.io.FileUtils.copyFile(new File("stubs/picture.jpg"), picture);
        // Takes the intent started by the preceding tap, and fails if that tap opened anything
        // other than a chooser.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Lets the app handle the result before the caller goes on.
        screen.idle();
    }

    @Test
    public void saveWritesTheCsvThePictureAndTheChartPictures() throws Exception {
        measureWithSensor();
        screen.tap("ll_BtnSaveMeasurement");
        screen.type("ed_Comment", "Pump check");
        screen.tap("ll_BtnAddPicture");
        pickPicture();
        // ll_Btn2 confirms the save dialog; no name was typed, so the default name Measurement_0
        // is used.
        screen.tap("ll_Btn2");
        // The folder is checked only after this wait, which gives the save time to finish.
        screen.waitSeconds(3);
        File folder = new File(measurements(), "Measurement_0");
        // Comparing sets ignores the order of File.list; the chart screenshot option is on by
        // default, so the three chart images are written too.
        assertEquals(new HashSet<>(Arrays.asList("Measurement_0.csv", "Picture.jpg", "TimeSeries.jpg", "Frequency.jpg", "FrequencyIntegral.jpg")),
                new HashSet<>(Arrays.asList(folder.list())));
        List<String> csv = java.nio.file.Files.readAllLines(new File(folder, "Measurement_0.csv").toPath());
        assertEquals("CSV OnCare CM file", csv.get(0));
        // Rows are found with contains, so their position does not matter; only the first line is
        // checked by position.
        assertTrue(csv.contains("Comment,Pump check"));
        assertTrue(csv.contains("Resource file,Picture.jpg"));
        assertTrue(csv.contains("Sample count,512"));
        assertTrue(lastToast().startsWith(activity.getString(R.string.sMeasurementSave)));
    }

    @Test
    public void saveWithoutChartPicturesWritesTheCsvAndThePictureAndClosesTheDialogs() throws Exception {
        measureWithSensor();
        screen.tap("ll_BtnSaveMeasurement");
        screen.type("ed_MeasurmentName", "Fan1");
        screen.tap("ll_BtnAddPicture");
        pickPicture();
        // This tap unchecks the chart screenshot option, so only the CSV and the picture are
        // written, and the CSV takes the typed name Fan1.
        screen.tap("cb_SaveChartScreenshots");
        screen.tap("ll_Btn2");
        screen.waitSeconds(3);
        assertEquals(new HashSet<>(Arrays.asList("Fan1.csv", "Picture.jpg")), new HashSet<>(Arrays.asList(new File(measurements(), "Fan1").list())));
        // Both dialog fragments must be gone once the save has succeeded.
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_STORING_MEASURED_DATA"));
        assertNull(activity.getFragmentManager().findFragmentByTag("FRAGMENT_SAVE_MEASURMENT"));
        assertTrue(lastToast().startsWith(activity.getString(R.string.sMeasurementSave)));
    }

    @Test
    public void savingUnderAnExistingNameAsksFirst() throws Exception {
        measureWithSensor();
        // An existing empty folder makes the name pump already taken.
        new File(measurements(), "pump").mkdirs();
        screen.tap("ll_BtnSaveMeasurement");
        screen.type("ed_MeasurmentName", "pump");
        screen.tap("ll_Btn2");
        assertNotNull(screen.findText(activity.getString(R.string.sMeasurementNameAlreadyExistsText)));
        // Nothing is written into the existing folder while the question is open.
        assertEquals(0, new File(measurements(), "pump").list().length);
    }

    @Test
    public void emailSendsEveryFileOfTheSavedMeasurement() throws Exception {
        measureWithSensor();
        screen.tap("ll_BtnEmailMeasurement");
        // Confirming the email dialog first saves under the default name, then starts the mail
        // intent.
        screen.tap("ll_Btn2");
        screen.waitSeconds(3);
        Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<?> streams = (ArrayList<?>) mail.getSerializableExtra(Intent.EXTRA_STREAM);
        File folder = new File(measurements(), "Measurement_0");
        // There is one stream per file in the folder, and each stream's parent must be that
        // folder, so every saved file is attached and nothing else is.
        assertEquals(folder.list().length, streams.size());
        for (Object uri : streams)
            assertTrue(uri.toString(), new File(((Uri) uri).getPath()).getParentFile().equals(folder));
    }

    @Test
    public void savedMeasurementLoadsBackWithTheSameSamples() throws Exception {
        measureWithSensor();
        ArrayList<CLineSerie> measured = liveField("m_aLineSeriesTimeSeries");
        // Copies the first channel's samples before the load replaces the series.
        ArrayList<Float> samples = new ArrayList<>(measured.get(0).GetDataSourceDefault());
        screen.tap("ll_BtnSaveMeasurement");
        screen.tap("ll_Btn2");
        screen.waitSeconds(3);
        screen.tap("ll_BtnLoadMeasurement");
        screen.tapText("Measurement_0.csv");
        screen.waitSeconds(1.5);
        ArrayList<CLineSerie> loaded = liveField("m_aLineSeriesTimeSeries");
        assertEquals(samples.size(), loaded.get(0).GetCountOfValue());
        // Each sample must survive the CSV round trip to within 1e-3.
        for (int i = 0; i < samples.size(); i++)
            assertEquals(samples.get(i), loaded.get(0).GetDefaultValue(i), 1e-3f);
        assertEquals(31.25f, spectrumPeakHz(), 0.01f);
    }

    @Test
    public void loadShowsTheFilesChannelsAndSpectra() throws Exception {
        startConnected(31.25);
        // Writes a measurement file named fan; the checks below read back its 3 channels and 1024
        // samples per channel.
        writeMeasurement("fan", 3, 1024, 2500, 250);
        load("fan");
        ArrayList<CLineSerie> time = liveField("m_aLineSeriesTimeSeries");
        assertEquals(3, time.size());
        assertEquals(1024, time.get(0).GetCountOfValue());
        assertEquals(250f, spectrumPeakHz(), 2.5f); // within one bin (2.44 Hz)
        // Save is enabled after a load.
        assertTrue(screen.find("ll_BtnSaveMeasurement", 1).isEnabled());
    }

    @Test
    public void invalidFileIsRefused() throws Exception {
        startConnected(31.25);
        File bad = new File(measurements(), "bad/bad.csv");
        bad.getParentFile().mkdirs();
        // This file lacks the header line and sensor rows that a valid CSV starts with.
        java.nio.file.Files.write(bad.toPath(), "Channels,1\nSample count,4\n".getBytes());
        load("bad");
        // The refusal shows up only as this toast text.
        assertEquals(activity.getString(R.string.sErrorTextInvalidCSVFile), lastToast());
    }

    @Test
    public void noFilesGiveTheDisabledRow() throws Exception {
        startConnected(31.25);
        screen.tap("ll_live_measurement");
        screen.tap("ll_BtnLoadMeasurement");
        ListView files = (ListView) screen.find("lv_CSVFiles", 1);
        // Even with no saved files the adapter has one row; that row is disabled and shows the
        // no-file message.
        assertEquals(1, files.getAdapter().getCount());
        assertFalse(files.getAdapter().isEnabled(0));
        assertNotNull(screen.findText(activity.getString(R.string.sSelectCSVFileNoCSVFileAvailable)));
    }

    @Test
    public void infoShowsTheCurrentMeasurement() throws Exception {
        startConnected(31.25);
        writeMeasurement("info", 1, 512, 1250, 100);
        load("info");
        screen.tap("ll_BtnMeasurementInfo");
        // Each expected text comes from the file written by writeMeasurement or from its
        // arguments, such as the sample count 512.
        for (String text : new String[] {"OnCareCM-01", "AS1100", "2023-11-14 22:13:20", "512", "test, bearing noisy", "Hall A"})
            assertNotNull(text, screen.findText(text));
    }
}
