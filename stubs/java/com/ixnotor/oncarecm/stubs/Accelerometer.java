package com.ixnotor.oncarecm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.locks.LockSupport;

/**
 * Stand-in for the phone's acceleration sensor (a device, not rebuilt): adds an accelerometer to
 * Robolectric's SensorManager and, while a listener is registered, sends it events every 2 ms
 * (real time) with gravity on Z plus a sine of the given frequency and amplitude (m/s²) on X,
 * half of it on Y and a quarter on Z.
 */
public class Accelerometer {
    private final double frequencyHz;
    private final double amplitude;
    private volatile boolean running;

    public Accelerometer(double frequencyHz, double amplitude) {
        this.frequencyHz = frequencyHz;
        this.amplitude = amplitude;
    }

    public void install(Context context) {
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(sensor);
        running = true;
        Thread feeder = new Thread(() -> feed(sensors, sensor), "accelerometer-stand-in");
        feeder.setDaemon(true);
        feeder.start();
    }

    public void shutdown() {
        running = false;
    }

    private void feed(ShadowSensorManager sensors, Sensor sensor) {
        long start = System.nanoTime();
        while (running) {
            LockSupport.parkNanos(2_000_000);
            if (sensors.getListeners().isEmpty())
                continue;
            long now = System.nanoTime();
            double s = amplitude * Math.sin(2 * Math.PI * frequencyHz * (now - start) / 1e9);
            float[] values = {(float) s, (float) (s / 2), (float) (SensorManager.GRAVITY_EARTH + s / 4)};
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values).setTimestamp(now).build());
        }
    }
}
