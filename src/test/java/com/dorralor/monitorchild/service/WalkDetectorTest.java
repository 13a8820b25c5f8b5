/*
 * Checks WalkDetector's timing rules by driving Robolectric's shadow sensor manager and the main
 * looper's clock. start adds shadow sensors of the given types before it builds and starts a
 * detector. send delivers one reading to the listeners of the first sensor of a type, and after
 * advances the main looper by the given milliseconds. The shared callback appends one label per
 * event to events, which each test compares in order.
 */
package com.dorralor.monitorchild.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class WalkDetectorTest {

    /** What the detector reported, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by start; send reads it, so every test must call start first.
     */
    private ShadowSensorManager sensors;

    private final WalkDetector.WalkCallback callback = new WalkDetector.WalkCallback() {
        @Override public void onWalking() { events.add("walking"); }
        @Override public void onWalkingWhileUsingPhone() { events.add("tip"); }
        @Override public void onStopWalking() { events.add("stop"); }
        @Override public void onLowLightEnter(float lux) { events.add("dark " + lux); }
        @Override public void onLowLightExit() { events.add("light"); }
    };

    /** Starts a detector on a device with the given sensors. */
    private WalkDetector start(int... types) {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        WalkDetector detector = new WalkDetector(context, callback);
        detector.start();
        return detector;
    }

    private void send(int type, float... values) {
        // get(0) throws if start did not add a sensor of this type.
        Sensor sensor = sensors.getSensorList(type).get(0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    private static void after(long millis) {
        // idleFor moves the main looper's clock forward and runs what is due; the tests'
        // millisecond steps rely on the detector's timing following this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int count(String event) {
        return Collections.frequency(events, event);
    }

    @Test
    public void stepsAlertOncePerSharedCooldownAndDeclareWalkingAfterTwoSeconds() {
        start(Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_GYROSCOPE);
        // The first step alerts at once (t=0) but does not yet declare walking; at t=2000 a step
        // still does not, and at t=2500 it does.
        send(Sensor.TYPE_STEP_DETECTOR, 1f);
        assertEquals(List.of("tip"), events);
        after(2_000);
        send(Sensor.TYPE_STEP_DETECTOR, 1f);
        assertEquals(List.of("tip"), events);
        after(500);
        send(Sensor.TYPE_STEP_DETECTOR, 1f);
        assertEquals(List.of("tip", "walking"), events);

        // At t=2500 and t=3000 the gyroscope readings are above their threshold for 500 ms, yet no
        // second tip comes, because the step's alert at t=0 started a cooldown that both sensors
        // share.
        send(Sensor.TYPE_GYROSCOPE, 2f, 0f, 0f);
        after(500);
        send(Sensor.TYPE_GYROSCOPE, 2f, 0f, 0f);
        assertEquals(1, count("tip"));
        after(12_000);
        // At t=15000 this reading gives a new tip, and a stop, since no step has arrived for 12.5
        // s.
        send(Sensor.TYPE_GYROSCOPE, 2f, 0f, 0f);
        assertEquals(List.of("tip", "walking", "tip", "stop"), events);
    }

    @Test
    public void aRestartedDetectorNeedsTwoSecondsOfStepsAgainBeforeWalking() {
        WalkDetector detector = start(Sensor.TYPE_STEP_DETECTOR);
        send(Sensor.TYPE_STEP_DETECTOR, 1f);
        after(2_500);
        send(Sensor.TYPE_STEP_DETECTOR, 1f);
        detector.stop();
        detector.start();
        send(Sensor.TYPE_STEP_DETECTOR, 1f);
        // The second tip at the restarted detector's t=2500 shows that stop and start clear the
        // cooldown as well as the walking time.
        assertEquals(List.of("tip", "walking", "tip"), events);
    }

    @Test
    public void stepCounterTakesItsFirstReadingAsBaselineThenNeedsTwoStepsSinceTheLastAlert() {
        start(Sensor.TYPE_STEP_COUNTER);
        // The first count, 100, only sets the baseline; 102 is two steps past it and alerts, and
        // 103 at t=2500 declares walking.
        send(Sensor.TYPE_STEP_COUNTER, 100f);
        assertEquals(List.of(), events);
        send(Sensor.TYPE_STEP_COUNTER, 102f);
        after(2_500);
        send(Sensor.TYPE_STEP_COUNTER, 103f);
        assertEquals(List.of("tip", "walking"), events);

        after(12_500);
        // At t=15000 an unchanged 103 gives a second tip and a stop; the readings of 104 at
        // t=30000 and t=45000 add only one more tip, three in all.
        send(Sensor.TYPE_STEP_COUNTER, 103f);
        assertEquals(List.of("tip", "walking", "tip", "stop"), events);
        after(15_000);
        send(Sensor.TYPE_STEP_COUNTER, 104f);
        after(15_000);
        send(Sensor.TYPE_STEP_COUNTER, 104f);
        assertEquals(3, count("tip"));
    }

    @Test
    public void gyroscopeAlertsAfter400msAboveItsThreshold() {
        start(Sensor.TYPE_GYROSCOPE);
        // Readings of (1,1,1) are above the threshold. A reading of (0.5,0,0) at t=300 is below it
        // and restarts the count, so the run starts again at t=500. At t=800 it has lasted 300 ms
        // with no alert; at t=900 it reaches 400 ms and alerts.
        send(Sensor.TYPE_GYROSCOPE, 1f, 1f, 1f);
        after(300);
        send(Sensor.TYPE_GYROSCOPE, 1f, 1f, 1f);
        send(Sensor.TYPE_GYROSCOPE, 0.5f, 0f, 0f);
        after(200);
        send(Sensor.TYPE_GYROSCOPE, 1f, 1f, 1f);
        after(300);
        send(Sensor.TYPE_GYROSCOPE, 1f, 1f, 1f);
        assertEquals(List.of(), events);
        after(100);
        send(Sensor.TYPE_GYROSCOPE, 1f, 1f, 1f);
        assertEquals(List.of("tip"), events);
    }

    @Test
    public void lowLightNeedsTwoDarkReadingsAndEndsAboveFifteenLux30sAfterItsNotice() {
        start(Sensor.TYPE_LIGHT);
        // Of the readings 5, 20, 10, 12 and 8 lux, only the fifth brings the dark notice, and it
        // passes that 8.0 on.
        send(Sensor.TYPE_LIGHT, 5f);
        send(Sensor.TYPE_LIGHT, 20f);
        send(Sensor.TYPE_LIGHT, 10f);
        send(Sensor.TYPE_LIGHT, 12f);
        assertEquals(List.of(), events);
        send(Sensor.TYPE_LIGHT, 8f);
        assertEquals(List.of("dark 8.0"), events);

        after(29_000);
        // At t=29000, 20 lux is not enough to end low light; at t=30000, 16 lux ends it.
        send(Sensor.TYPE_LIGHT, 20f);
        assertEquals(List.of("dark 8.0"), events);
        after(1_000);
        send(Sensor.TYPE_LIGHT, 16f);
        assertEquals(List.of("dark 8.0", "light"), events);
    }
}
