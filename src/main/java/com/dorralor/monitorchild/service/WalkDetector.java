/*
 * Turns step, gyroscope and light sensor events into WalkCallback calls. start() registers this
 * listener, onSensorChanged routes each event by sensor type to a process method, and stop()
 * unregisters and resets state. The step, step-counter and gyroscope paths share
 * lastWalkingWhileUseTriggerTime, so within one start–stop run they raise onWalkingWhileUsingPhone
 * at most once per 15 s between them. Walking begins after more than 2 s of steps and ends when
 * any sensor event arrives over 1.5 s after the last step. Light readings drive low-light enter
 * and exit through hysteresis, hit counting and time delays.
 */
package com.dorralor.monitorchild.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

public class WalkDetector implements SensorEventListener {

    private final String TAG = "WalkDetector";

    private WalkCallback callback;
    private SensorManager sensorManager;
    /**
     * Any of these is null when the device lacks that sensor.
     */
    private Sensor accSensor, gyroSensor, lightSensor, stepDetectorSensor, stepCounterSensor;

    // ---------------- 走动检测加速度计部分 ----------------

    /** 采样率，单位 Hz */
    private static final int SAMPLE_RATE = 1;
    /** 走路时的平均步频 */
    private static final int STEPS_PER_SECOND = 2;
    /** 滑窗持续 / 稳定走动所需时间，单位 ms */
    private static final int WINDOW_DURATION_MS = 1000;
    /** 连续达到步频阈值的时间，单位 ms */
    private static final int STABLE_WALKING_DURATION_MS = 2000;
    /** 连续不达标后触发停止的延迟，单位 ms */
    private static final int STOP_DELAY = 1500;
    /** 峰值最小间隔，单位 ms */
    private static final int MIN_PEAK_INTERVAL_MS = 280;

    /** 峰值突出得分阈值 */
    private static final float STEP_PROMINENCE = 0.6f;

    /** 滑窗数据结构 */
    private static class Sample {
        float mag;
        long tMs;
    }

    /** 滑窗队列 */
    private Deque<Sample> window = new ArrayDeque<>();
    /** 上一次的过滤后模长 */
    private float lastFilteredMag = 0f;

    /** 是否处于走动状态 */
    private boolean isWalking = false;
    /** 开始走动瞬间时间戳 */
    private long walkingStart = 0;
    /** 上次检测到步的时间戳 */
    private long lastStepTime = 0;

    /**
     * Last cumulative step-counter reading; -1 means no baseline yet, so the first counter event
     * only records its value.
     */
    private long lastStepCounterValue = -1;

    /**
     * Counter reading at which the step-counter path last raised an alert; alerts from that path
     * need at least 2 steps beyond it.
     */
    private long lastStepCounterTriggerBase = -1;

    // ---------------- 陀螺仪部分 ----------------
    /** 陀螺仪角速度阈值，单位 rad/s */
    private static final float GYRO_THRESHOLD = 1.5f;

    /** 需要连续超标的时长 */
    private static final int GYRO_CONTINUOUS_DURATION = 1000;
    /** 触发间隔 */
    private static final int GYRO_TRIGGER_INTERVAL = 2000;

    /** 陀螺仪超标开始时间 */
    private long gyroStart = 0;
    /** 上次陀螺仪触发时间 */
    private long lastGyroTriggerTime = 0;
    /** 走动玩手机提醒冷却时间 */
    private static final int WALKING_WHILE_USE_COOLDOWN_MS = 15000;
    /** 上次走动玩手机提醒时间 */
    private long lastWalkingWhileUseTriggerTime = 0;

    // ---------------- 光线部分 ----------------
    /** 进入低亮阈值(lux) */
    private static final float LOW_LIGHT_ENTER = 10.0f;
    /** 离开低亮阈值(lux)，与进入阈值之间留有滞回区间 */
    private static final float LOW_LIGHT_EXIT = 15.0f;
    /** 新的一段进入低亮前的等待间隔（毫秒） */
    private static final long LOW_LIGHT_COOLDOWN = 1 * 60 * 1000;
    /** 亮度阈值满足的所需次数 */
    private static final int LOW_LIGHT_REQUIRED_HITS = 2;
    /** 距上次低亮提示满该时长后才解除低亮 */
    private static final long LOW_LIGHT_EXIT_DELAY_MS = 30 * 1000;
    /** 当前是否处于低亮状态 */
    private boolean hasLowLight = false;
    /** 最近一次光线提示时间 */
    private long lastLowLightNotificationTime = 0;
    /** 亮度命中次数 */
    private int lowLightHitCount = 0;

    /**
     * Each sensor is looked up once; getDefaultSensor returns null for absent hardware, and linear
     * acceleration (gravity removed) is preferred with the raw accelerometer as fallback.
     */
    public WalkDetector(Context context, WalkCallback callback) {
        this.callback = callback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (accSensor == null) accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    /**
     * 启动传感器监听
     */
    public void start() {

        // Only one step source is registered: the step detector when present, otherwise the step
        // counter, so processStepCounter runs only on devices without a detector and steps are not
        // counted twice.
        if (stepDetectorSensor != null) {
            sensorManager.registerListener(this, stepDetectorSensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (stepCounterSensor != null) {
            sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
        }

        if (lightSensor != null) {
            // 光线传感器使用较低的采样频率
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }

        // 开启陀螺仪监听
        if (gyroSensor != null) {
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * 停止传感器监听并清理状态
     */
    public void stop() {
        // Resetting the baselines to -1 and the cooldown to 0 lets the next start re-baseline the
        // counter and alert on the first qualifying event; walking again needs 2 s of steps.
        sensorManager.unregisterListener(this);
        window.clear();
        gyroStart = 0;
        isWalking = false;
        walkingStart = 0;
        hasLowLight = false;
        lastLowLightNotificationTime = 0;
        lowLightHitCount = 0;
        lastStepCounterValue = -1;
        lastStepCounterTriggerBase = -1;
        lastWalkingWhileUseTriggerTime = 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Timing uses wall-clock milliseconds rather than event.timestamp, and the time fields use
        // 0 to mean unset.
        long now = System.currentTimeMillis();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_STEP_DETECTOR:
                processStepDetector(now);
                break;

            case Sensor.TYPE_STEP_COUNTER:
                processStepCounter(event, now);
                Log.d(TAG, "步数增加");
                break;

            case Sensor.TYPE_GYROSCOPE:
                processGyroscope(event, now);
                break;

            case Sensor.TYPE_LIGHT:
                processLight(event, now);
                break;
        }

        // The stop check runs on every sensor's events, so walking also ends on a device whose
        // step detector sends nothing once the steps stop. A step in this same call sets
        // lastStepTime to now, so it can only pass on an event with no new step.
        if (isWalking && now - lastStepTime > STOP_DELAY) {
            // Example: last step at 10000 ms and a light event at 11600 ms gives 1600 > 1500, so
            // onStopWalking fires once and walking needs more than 2 s of steps again.
            isWalking = false;
            walkingStart = 0;
            if (callback != null) callback.onStopWalking();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // ---------------- 走动检测逻辑 ----------------
    /** 统计窗口内显著峰值，需同时满足突出得分与最小间隔 */
    private int countPeaks() {
        // Copies the window in deque order and tests each inner sample against both neighbours, so
        // fewer than three samples give 0. Example: magnitudes 1.0, 2.0, 1.2 with the middle at t
        // = 300 ms score 2.0 − 1.2 = 0.8 > 0.6 and 300 − 0 > 280, counting one peak; another peak
        // within 280 ms of it is not counted.
        Sample[] arr = window.toArray(new Sample[0]);
        int peaks = 0;
        long lastPeakTime = 0;
        for (int i = 1; i < arr.length - 1; i++) {
            float prev = arr[i - 1].mag, cur = arr[i].mag, next = arr[i + 1].mag;
            long t = arr[i].tMs;
            if (cur > prev && cur > next) {
                float score = cur - Math.max(prev, next);
                if (score > STEP_PROMINENCE && (t - lastPeakTime) > MIN_PEAK_INTERVAL_MS) {
                    peaks++;
                    lastPeakTime = t;
                }
            }
        }
        return peaks;
    }

    /**
     * Handles one step: records its time for the stop check, raises the walking-while-using alert
     * once the shared 15 s cooldown has passed, and marks walking once more than 2000 ms separate
     * the run's first step from the current one. Example: steps every 500 ms from t = 0 reach
     * onWalking at t = 2500, since 2000 is not greater than 2000.
     */
    private void processStepDetector(long now) {
        lastStepTime = now;
        if (lastWalkingWhileUseTriggerTime == 0
                || (now - lastWalkingWhileUseTriggerTime) >= WALKING_WHILE_USE_COOLDOWN_MS) {
            lastWalkingWhileUseTriggerTime = now;
            Log.d(TAG, "步数检测器触发边走边玩");
            if (callback != null) {
                callback.onWalkingWhileUsingPhone();
            }
        }
        if (!isWalking) {
            // walkingStart is cleared only by stop() or the stop check in onSensorChanged, so the
            // span is measured from the first step after either.
            if (walkingStart == 0) walkingStart = now;
            if (now - walkingStart > STABLE_WALKING_DURATION_MS) {
                isWalking = true;
                if (callback != null) callback.onWalking();
            }
        }
    }

    /**
     * values[0] of TYPE_STEP_COUNTER is a cumulative count since boot, so steps are found by
     * differencing against the previous reading.
     */
    private void processStepCounter(SensorEvent event, long now) {
        long stepCounterValue = (long) event.values[0];

        // Example: a baseline of 1000 followed by a reading of 1003 gives a delta of 3 and one
        // processStepDetector call.
        if (lastStepCounterValue < 0) {
            lastStepCounterValue = stepCounterValue;
            if (lastStepCounterTriggerBase < 0) {
                lastStepCounterTriggerBase = stepCounterValue;
            }
            return;
        }

        // A zero or negative delta leaves the stored reading as is and counts no step; several
        // steps in one event still make a single step call.
        long stepDelta = stepCounterValue - lastStepCounterValue;
        if (stepDelta > 0) {
            lastStepCounterValue = stepCounterValue;
            processStepDetector(now);
        }

        if (lastStepCounterTriggerBase < 0) {
            lastStepCounterTriggerBase = stepCounterValue;
        } else {
            long deltaSinceTrigger = stepCounterValue - lastStepCounterTriggerBase;
            // processStepDetector above sets lastWalkingWhileUseTriggerTime to now when it alerts,
            // which fails the cooldown test here, so one event never raises two alerts.
            if (deltaSinceTrigger >= 2
                    && (lastWalkingWhileUseTriggerTime == 0
                    || (now - lastWalkingWhileUseTriggerTime) >= WALKING_WHILE_USE_COOLDOWN_MS)) {
                lastStepCounterTriggerBase = stepCounterValue;
                lastWalkingWhileUseTriggerTime = now;
                Log.d(TAG, "步数触发边走边玩: +" + deltaSinceTrigger);
                if (callback != null) {
                    callback.onWalkingWhileUsingPhone();
                }
            }
        }
    }

    // ---------------- 陀螺仪检测逻辑 ----------------
    private void processGyroscope(SensorEvent event, long now) {
        // Angular speed is the Euclidean norm of the three axis rates; e.g. (1.2, 1.0, 0.5) rad/s
        // gives about 1.64, above 1.5.
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float mag = (float) Math.sqrt(x * x + y * y + z * z);

        if (mag > GYRO_THRESHOLD) {
            if (gyroStart == 0) gyroStart = now;
            Log.d(TAG, "时间：" + (now - gyroStart));
            // Needs at least 400 ms of readings all above the threshold since gyroStart, as any
            // reading at or below it resets the run. While the cooldown blocks, gyroStart is kept,
            // so a long run alerts on the first over-threshold reading after the cooldown ends.
            if (now - gyroStart >= 400
                    && (lastWalkingWhileUseTriggerTime == 0
                    || (now - lastWalkingWhileUseTriggerTime) >= WALKING_WHILE_USE_COOLDOWN_MS)) {
                lastWalkingWhileUseTriggerTime = now;
                Log.d(TAG, "陀螺仪触发边走边玩");
                if (callback != null) {
                    callback.onWalkingWhileUsingPhone();
                }
                // Clearing after an alert makes the next alert need a fresh 400 ms run as well as
                // the cooldown.
                gyroStart = 0;
            }
        } else {
            gyroStart = 0;
        }
    }

    // ---------------- 光线传感器逻辑 ----------------
    private void processLight(SensorEvent event, long now) {
        // Readings between 10 and 15 lux change nothing, which keeps a value hovering near one
        // threshold from toggling the state.
        float lux = event.values[0];
        Log.d(TAG, lux + "");
        if (lux <= LOW_LIGHT_ENTER) {
            // Hits count only once 60 s have passed since the last enter notification. Example:
            // readings of 8 and 6 lux with no reading above 15 lux between them give two hits and
            // call onLowLightEnter(6).
            if (lastLowLightNotificationTime == 0 || (now - lastLowLightNotificationTime) >= LOW_LIGHT_COOLDOWN) {
                lowLightHitCount++;
                if (!hasLowLight && lowLightHitCount >= LOW_LIGHT_REQUIRED_HITS) {
                    hasLowLight = true;
                    lastLowLightNotificationTime = now;
                    lowLightHitCount = 0;
                    if (callback != null) {
                        callback.onLowLightEnter(lux);
                    }
                }
            }
            Log.d(TAG, "光线达到阈值，不触发：" + (now - lastLowLightNotificationTime));
        } else if (lux > LOW_LIGHT_EXIT) {
            // Example: entering at t = 0, a bright reading at 20 s is ignored and one at 31 s
            // calls onLowLightExit; re-entry still waits until 60 s after t = 0 because exiting
            // leaves lastLowLightNotificationTime unchanged.
            if (hasLowLight) {
                // 距上次低亮提示足够久才解除低亮状态
                if (now - lastLowLightNotificationTime >= LOW_LIGHT_EXIT_DELAY_MS) {
                    hasLowLight = false;
                    lowLightHitCount = 0;
                    if (callback != null) {
                        callback.onLowLightExit();
                    }
                }
            } else {
                // Outside low light a bright reading discards partial hits, so the two hits must
                // come with no reading above 15 lux between them.
                lowLightHitCount = 0;
            }
        }
    }

    /**
     * 走动检测回调接口
     */
    public interface WalkCallback {
        /** 开始走动 */
        void onWalking();

        /** 边走边玩手机 */
        void onWalkingWhileUsingPhone();

        /** 停止走动 */
        void onStopWalking();

        /** 进入低亮环境 */
        void onLowLightEnter(float lux);

        /** 退出低亮环境 */
        void onLowLightExit();
    }
}
