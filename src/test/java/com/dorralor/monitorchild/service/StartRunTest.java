/*
 * Drives the accessibility service end to end under Robolectric against a ParentServer bound to
 * the port in the app's server_url resource. Two packages are installed into the shadow package
 * manager, one of them flagged as a system app. The service is then connected, and the test waits
 * until the server has received a message before it feeds two window-state events. It finally
 * reads the stored groups and foreground flags back through GroupManager, and checks the first
 * message the server received. Singletons are reset before the service is built.
 */
package com.dorralor.monitorchild.service;

import static com.dorralor.monitorchild.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;

import com.dorralor.monitorchild.R;
import com.dorralor.monitorchild.TestSupport;
import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.entity.AppInfoEntity;
import com.dorralor.monitorchild.data.repository.DataCallback;
import com.dorralor.monitorchild.data.repository.GroupManager;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import parent.ParentServer;

/**
 * The app in its host: the accessibility service under Robolectric, connected to the parent's
 * server stand-in on this machine, with an app installed and a few window events.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {

    /**
     * Registers a package with the service's shadow package manager so the app sees it as
     * installed; flags set to ApplicationInfo.FLAG_SYSTEM mark a system app, which the report
     * checked below must leave out.
     */
    private static void install(MonitorAccessibilityService service, String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(service.getPackageManager()).installPackage(info);
    }

    @Test
    public void theAppTakesTheParentsGroupsAndReportsItsApps() throws Exception {
        TestSupport.resetSingletons();
        ServiceController<MonitorAccessibilityService> controller = Robolectric.buildService(MonitorAccessibilityService.class).create();
        MonitorAccessibilityService service = controller.get();
        int port = URI.create(service.getString(R.string.server_url)).getPort();
        ParentServer parent = new ParentServer(port, Paths.get("stubs/groups.json"));
        parent.startAndWait();
        try {
            install(service, "com.example.game", "Game", 0);
            install(service, "com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);

            // Packages are installed before connecting, so the report sent over this connection is
            // expected to list them.
            service.onServiceConnected();
            // Waiting for the first received message makes sure the link is up and the app has
            // answered before any window events arrive.
            TestSupport.idleUntil(() -> !parent.received.isEmpty());
            // Events come in this order, video then game, so only the last one, game, is expected
            // to be in the foreground.
            for (String app : new String[] {"com.example.video", "com.example.game"}) {
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                event.setPackageName(app);
                service.onAccessibilityEvent(event);
            }

            GroupManager groups = GroupManager.getInstance(service);
            Set<String> stored = new TreeSet<>();
            for (AppGroupEntity group : await((DataCallback<List<AppGroupEntity>> cb) -> groups.getAllGroupsWithApps(cb))) {
                // Only the first app of each group is read, so each group is expected to hold one
                // app; the TreeSet and Set.of compare by content, not by order.
                stored.add(group.groupName + ":" + group.apps.get(0).packageName);
            }
            assertEquals(Set.of("游戏:com.example.game", "视频:com.example.video"), stored);
            assertTrue(await((DataCallback<AppInfoEntity> cb) -> groups.checkAppInGroup("com.example.game", cb)).isInForeground);
            assertFalse(await((DataCallback<AppInfoEntity> cb) -> groups.checkAppInGroup("com.example.video", cb)).isInForeground);

            // The first message the server got is taken as the apps report: the system-flagged
            // package must be absent, and the game must carry its label and a non-empty icon.
            JSONObject report = new JSONObject(parent.received.get(0));
            assertEquals("apps", report.getString("type"));
            JSONArray apps = report.getJSONArray("data");
            JSONObject reported = null;
            for (int i = 0; i < apps.length(); i++) {
                String packageName = apps.getJSONObject(i).getString("packageName");
                assertFalse(packageName.equals("com.example.system"));
                if (packageName.equals("com.example.game")) reported = apps.getJSONObject(i);
            }
            assertEquals("Game", reported.getString("name"));
            assertFalse(reported.getString("icon").isEmpty());
        } finally {
            // Both steps sit in finally, so the service and the server shut down even when an
            // assertion fails.
            controller.destroy();
            parent.stop();
        }
    }
}
