/*
 * Tests the live measurement screen. They cover the time tab with a sensor, the demo offer without
 * one, a full measurement and its spectra, stopping a running scan, and the phone-accelerometer
 * demo. They also cover tab and integrate switching, cursor and zoom, hiding lines, an unaccepted
 * sensor id and a device error during a scan. Some tests measure from the SensorDevice, while
 * others write a CSV with writeMeasurement and load it, so the charts hold a known signal. Chart
 * contents are read from the live screen's private series lists through liveField.
 */
package com.ixnotor.oncarecm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnotor.oncarecm.line_chart.CLineSerie;
import com.ixnotor.oncarecm.stubs.Accelerometer;
import com.norvania.controls.DataChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveMeasurementTest extends AppTestBase {

    @Test
    public void liveScreenOpensOnTheTimeTabWhileConnected() throws Exception {
        // 31.25 Hz is a quarter of the 125 Hz default sample rate, so the signal falls exactly on
        // one spectrum bin.
        startConnected(31.25);
        screen.tap("ll_live_measurement");
        assertTrue(screen.find("ll_MeasurementTabTimeseries", 1).isSelected());
        assertNotNull(screen.findText(activity.getString(R.string.sLiveMeasurementTitle)));
        assertNotNull(screen.findText("x(t)/m/s²"));
    }

    @Test
    public void liveScreenWithoutSensorOffersTheDemo() {
        startApp();
        screen.tap("ll_live_measurement");
        assertNotNull(screen.findText(activity.getString(R.string.sBtDeviceDialogStartInternalSensor)));
    }

    @Test
    public void measurementEnablesTheAdcAndPutsTheSpectrumPeakAtTheSignalFrequency() throws Exception {
        startConnected(31.25);
        measure(40);
        // This checks that the app switched the ADC on itself, whereas later tests set adcEnabled
        // directly before measuring.
        assertTrue("the app switched the ADC on", sensor.adcEnabled);
        ArrayList<CLineSerie> time = liveField("m_aLineSeriesTimeSeries");
        // The 512 time samples give 256 points in the velocity spectrum, half the sample count.
        assertEquals(512, time.get(0).GetCountOfValue());
        // 1 G of 31.25 Hz at 125 Hz sample rate (the default settings): bin 128 of 512
        assertEquals(31.25f, spectrumPeakHz(), 0.01f);
        ArrayList<CLineSerie> velocity = liveField("m_aLineSeriesFrequencyIntegral");
        assertEquals(256, velocity.get(0).GetCountOfValue());
    }

    @Test
    public void stopEndsARunningScan() throws Exception {
        startConnected(31.25);
        sensor.adcEnabled = true;
        setPreference("PREF_KEY_SAMPLE_COUNT", 7); // 65536 samples
        screen.tap("ll_live_measurement");
        screen.tap("ll_StartStopMeasurement");
        // Stop is enabled once the sensor has started scanning, after the countdown
        for (int i = 0; i < 150 && !screen.find("ll_StartStopMeasurement", 1).isEnabled(); i++)
            screen.waitSeconds(0.1);
        screen.waitSeconds(0.5);
        screen.tap("ll_StartStopMeasurement");
        assertTrue(screen.waitForText(activity.getString(R.string.sMeasurementStart), 30));
        ArrayList<CLineSerie> time = liveField("m_aLineSeriesTimeSeries");
        assertTrue(time.get(0).GetCountOfValue() > 0);
        // A count above 0 and below the 65536 requested shows that the scan ran and was ended
        // early by the second tap.
        assertTrue(time.get(0).GetCountOfValue() < 65536);
    }

    @Test
    public void demoModeMeasuresThreeAxesOnThePhonesAccelerometer() throws Exception {
        // A 50 Hz signal is expected back as the spectrum peak, checked within 3 Hz below.
        Accelerometer accelerometer = new Accelerometer(50, 2);
        accelerometer.install(app());
        try {
            startApp();
            screen.tap("ll_live_measurement");
            screen.tapText(activity.getString(R.string.sBtDeviceDialogStartInternalSensor));
            assertNotNull(screen.findText(activity.getString(R.string.sDemoAppTitle)));
            screen.tap("ll_Btn1");
            // After ll_Btn1 is tapped in the demo dialog, the menu icon must show the demo-mode
            // drawable.
            assertEquals(R.drawable.img_menu_demo_mode, connectionIcon());
            screen.tap("ll_StartStopMeasurement");
            screen.waitSeconds(0.5);
            assertTrue(screen.waitForText(activity.getString(R.string.sMeasurementStart), 30));
            screen.waitSeconds(0.5);
            ArrayList<CLineSerie> time = liveField("m_aLineSeriesTimeSeries");
            assertEquals(3, time.size());
            // There are three series, one per axis, and the last holds 2048 samples.
            assertEquals(2048, time.get(2).GetCountOfValue());
            assertEquals(50f, spectrumPeakHz(), 3f);
        } finally {
            // shutdown is in finally so that the accelerometer is removed even when an assertion
            // fails.
            accelerometer.shutdown();
        }
    }

    @Test
    public void demoWithoutAccelerometerIsRefused() {
        startApp();
        screen.tap("ll_live_measurement");
        screen.tapText(activity.getString(R.string.sBtDeviceDialogStartInternalSensor));
        // No Accelerometer is installed in this test, so asking for the demo gives the
        // not-available toast.
        assertEquals(activity.getString(R.string.sDemoModeNotAvailable), lastToast());
    }

    @Test
    public void tabsAndIntegrateSwitchTheShownChart() throws Exception {
        startConnected(31.25);
        // A rate of 1250 Hz gives 0.8 ms between samples, and the cursor test reads that step
        // back.
        writeMeasurement("tabs", 1, 512, 1250, 100);
        load("tabs");
        assertNotNull(screen.findText("x(t)/m/s²"));
        // Integrate is off on the time tab; on the frequency tab it switches the unit between m/s²
        // and mm/s and back.
        assertFalse(screen.find("ll_BtnIntegrateDifferentiate", 1).isEnabled());
        screen.tap("ll_MeasurementTabFrequency");
        assertNotNull(screen.findText("x(f)/m/s²"));
        screen.tap("ll_BtnIntegrateDifferentiate");
        assertNotNull(screen.findText("x(f)/mm/s"));
        screen.tap("ll_BtnIntegrateDifferentiate");
        assertNotNull(screen.findText("x(f)/m/s²"));
    }

    @Test
    public void cursorMovesByButtonsAndDragAndZoomResetsByDoubleTap() throws Exception {
        startConnected(31.25);
        writeMeasurement("cursor", 1, 512, 1250, 100);
        load("cursor");
        TextView x = (TextView) screen.find("tv_XValue", 1);
        String start = x.getText().toString();
        screen.tap("btn_CursorRight");
        screen.tap("btn_CursorRight");
        // One cursor step is one sample of 0.8 ms, so two steps right show 1,60 ms and one step
        // back shows 0,80 ms, in the screen's decimal-comma format.
        assertEquals("1,60 ms", x.getText().toString());
        screen.tap("btn_CursorLeft");
        assertEquals("0,80 ms", x.getText().toString());
        screen.drag("dc_LineChart", 1, 0.12f, 0.6f);
        assertNotEquals(start, x.getText().toString());
        float dragged = Float.parseFloat(x.getText().toString().replace(" ms", "").replace(',', '.'));
        // The loaded signal spans 0 to 408.8 ms (511 steps of 0.8 ms), so 150 to 300 ms means the
        // drag moved the cursor into the middle part.
        assertTrue("cursor near the middle: " + dragged, dragged > 150 && dragged < 300);

        DataChart chart = (DataChart) screen.find("dc_LineChart", 1);
        screen.pinchOut("dc_LineChart", 1);
        RectF zoomed = chart.getWindowRect();
        // A window narrower than 1 shows the pinch zoomed in; the double tap must restore the full
        // 0..1 window.
        assertTrue("zoomed in: " + zoomed, zoomed.width() < 1f);
        screen.tap("dc_LineChart");
        screen.tap("dc_LineChart");
        assertEquals(new RectF(0, 0, 1, 1), chart.getWindowRect());
    }

    @Test
    public void uncheckingALineHidesItInAllChartsButNotTheLastOne() throws Exception {
        startConnected(31.25);
        writeMeasurement("lines", 3, 512, 1250, 100);
        load("lines");
        CheckBox y1 = (CheckBox) screen.find("cb_LineY1", 1);
        // All three boxes are tapped, but the last visible line cannot be hidden, so Y3 stays
        // checked.
        screen.tap("cb_LineY1");
        screen.tap("cb_LineY2");
        screen.tap("cb_LineY3");
        assertFalse(y1.isChecked());
        assertTrue("the last visible line stays", ((CheckBox) screen.find("cb_LineY3", 1)).isChecked());
        // The hidden state has to hold for the time series and for both spectrum series.
        for (String list : new String[] {"m_aLineSeriesTimeSeries", "m_aLineSeriesFrequency", "m_aLineSeriesFrequencyIntegral"}) {
            ArrayList<CLineSerie> series = liveField(list);
            assertFalse(list, series.get(0).IsVisible());
            assertFalse(list, series.get(1).IsVisible());
            assertTrue(list, series.get(2).IsVisible());
        }
    }

    @Test
    public void unknownSensorIsNotAccepted() throws Exception {
        startConnected(31.25);
        // sensorId is changed after connecting, so the id check made when the live screen opens
        // fails, and the app does not accept 9.
        sensor.sensorId = 9;
        screen.tap("ll_live_measurement");
        screen.waitSeconds(0.3);
        assertNotNull(screen.findText(activity.getString(R.string.sErrorTextSensorNotAccepted)));
    }

    @Test
    public void deviceErrorDuringScanShowsItsText() throws Exception {
        startConnected(31.25);
        sensor.adcEnabled = true;
        // The app must show sErrorTextDeviceNotAvailable for this scan error code.
        sensor.scanErrorCode = -3003;
        // measure still needs the start text back within 20 s, so the error has to end the scan.
        measure(20);
        assertEquals(activity.getString(R.string.sErrorTextDeviceNotAvailable), lastToast());
        // no measurement to mail, but one can be loaded
        assertFalse(screen.find("ll_BtnEmailMeasurement", 1).isEnabled());
        assertTrue(screen.find("ll_BtnLoadMeasurement", 1).isEnabled());
    }
}
