package com.dorralor.monitorchild.service;

import static com.dorralor.monitorchild.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorralor.monitorchild.R;
import com.dorralor.monitorchild.TestSupport;
import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.entity.AppInfoEntity;
import com.dorralor.monitorchild.data.repository.DataCallback;
import com.dorralor.monitorchild.data.repository.GroupManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MonitorAccessibilityServiceTest {

    private static final String GAME = "com.example.game";

    private ServiceController<MonitorAccessibilityService> controller;
    private MonitorAccessibilityService service;
    private GroupManager groups;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(MonitorAccessibilityService.class).create();
        service = controller.get();
        groups = GroupManager.getInstance(service);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Sends an event of the given type from the given package, as the system does. */
    static void send(MonitorAccessibilityService service, int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    /** The overlays on the service's WindowManager. */
    static List<View> overlays(Context service) {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private AppGroupEntity groupWithGame(int maxExtendCount, String videos) throws Exception {
        AppGroupEntity group = await(cb -> groups.createGroupSafelyWithResult("games", 60_000, 0, 120_000, maxExtendCount, cb));
        group.videos = videos;
        groups.updateGroup(group);
        await((DataCallback<Boolean> cb) -> groups.addAppToGroupSafely(group.groupId, GAME, cb));
        return group;
    }

    private AppGroupEntity stored(String groupId) throws Exception {
        return await((DataCallback<AppGroupEntity> cb) -> groups.getGroup(groupId, cb));
    }

    private SensorManager sensors() {
        return (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Connects, brings the game to the foreground and uses it past its 60 s limit: answers the overlay. */
    private View blockGame() throws Exception {
        service.onServiceConnected();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, GAME);
        useGameFor(61_000);
        return overlays(service).get(0);
    }

    /** Uses the game for the given time, then lets the service check its group. */
    private void useGameFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, GAME);
        flush();
    }

    /** The service's calls take two hops through GroupManager's executor; two queued reads follow them. */
    private void flush() throws Exception {
        stored("none");
        stored("none");
    }

    @Test
    public void startClearsForegroundFlagsAndRegistersSensors() throws Exception {
        AppGroupEntity group = groupWithGame(1, "[]");
        groups.updateAppForegroundStatus(GAME, true);
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors()).addSensor(stepDetector);

        service.onServiceConnected();
        flush();
        assertTrue(shadowOf(sensors()).hasListener(shadowOf(sensors()).getListeners().get(0), stepDetector));
        AppInfoEntity app = await((DataCallback<AppInfoEntity> cb) -> groups.checkAppInGroup(GAME, cb));
        assertFalse(app.isInForeground);
        assertEquals(group.groupId, app.groupId);
    }

    @Test
    public void leavingAnAppAddsItsForegroundTimeToItsGroup() throws Exception {
        AppGroupEntity group = groupWithGame(1, "[]");
        service.onServiceConnected();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, GAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.other");
        flush();
        assertEquals(10_000, stored(group.groupId).usedMillis);
        assertFalse(await((DataCallback<AppInfoEntity> cb) -> groups.checkAppInGroup(GAME, cb)).isInForeground);
    }

    @Test
    public void aStepShowsTheWalkingTipAndATapHidesIt() throws Exception {
        Sensor stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors()).addSensor(stepDetector);
        service.onServiceConnected();

        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepDetector).setValues(new float[] {1f}).build());
        ImageView tip = (ImageView) overlays(service).get(0);
        assertEquals(R.drawable.bzbwfloat, shadowOf(tip.getDrawable()).getCreatedFromResId());
        tip.performClick();
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void pastTheLimitTheAppIsBlockedUntilAnExtensionIsUsed() throws Exception {
        AppGroupEntity group = groupWithGame(1, "[]");
        service.onServiceConnected();
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, GAME);
        useGameFor(30_000);
        assertTrue(overlays(service).isEmpty());

        useGameFor(31_000);
        View overlay = overlays(service).get(0);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.layout_extend).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.videoBox).getVisibility());
        assertEquals(service.getString(R.string.extend_info, 0, 1, 2),
                ((TextView) overlay.findViewById(R.id.tv_extend_info)).getText().toString());
        assertTrue(stored(group.groupId).isLimited);

        overlay.findViewById(R.id.btn_extend).performClick();
        assertTrue(overlays(service).isEmpty());
        assertEquals(1, stored(group.groupId).extendCount);
        assertFalse(stored(group.groupId).isLimited);

        useGameFor(100_000);
        assertTrue(overlays(service).isEmpty());
        useGameFor(20_000);
        assertEquals(1, overlays(service).size());
    }

    @Test
    public void withNoExtensionLeftTheBundledVideoPlaysAndItsEndStartsANewCycle() throws Exception {
        AppGroupEntity group = groupWithGame(0, "[]");
        View overlay = blockGame();
        assertEquals(View.GONE, overlay.findViewById(R.id.layout_extend).getVisibility());
        VideoView video = overlay.findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(video);
        assertTrue(player.getVideoURIString().endsWith("/" + R.raw.yuantiao));
        player.setDuration(2_000);
        player.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:02", ((TextView) overlay.findViewById(R.id.remaining_time)).getText().toString());
        View playPause = overlay.findViewById(R.id.btn_play_pause);
        video.performClick();
        assertEquals(View.VISIBLE, playPause.getVisibility());
        video.performClick();
        assertEquals(View.GONE, playPause.getVisibility());

        player.getOnCompletionListener().onCompletion(null);
        assertTrue(overlays(service).isEmpty());
        flush();
        AppGroupEntity next = stored(group.groupId);
        assertEquals(0, next.usedMillis);
        assertEquals(0, next.extendCount);
        assertFalse(next.isLimited);
        assertEquals(1, next.lastVideoIndex);
        useGameFor(59_000);
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void watchVideoPlaysTheGroupsNextVideoAndFallsBackAfterFiveSeconds() throws Exception {
        groupWithGame(1, "[{\"path\":\"http://127.0.0.1/a.mp4\",\"name\":\"A\"},"
                + "{\"path\":\"http://127.0.0.1/b.mp4\",\"name\":\"B\",\"description\":\"b\"}]");
        View overlay = blockGame();
        overlay.findViewById(R.id.btn_watch_video).performClick();
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.videoBox).getVisibility());
        ShadowVideoView player = shadowOf((VideoView) overlay.findViewById(R.id.video_view));
        assertEquals("http://127.0.0.1/b.mp4", player.getVideoURIString());
        assertEquals("B", ((TextView) overlay.findViewById(R.id.video_name)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000));
        assertTrue(player.getVideoURIString().endsWith("/" + R.raw.yuantiao));
    }
}
