package com.dorralor.monitorchild.data.repository;

import static com.dorralor.monitorchild.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.dorralor.monitorchild.TestSupport;
import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.entity.AppInfoEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {

    private GroupManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        manager = GroupManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private AppGroupEntity create(String name) throws InterruptedException {
        return await(cb -> manager.createGroupSafelyWithResult(name, 60_000, 0, 30_000, 2, cb));
    }

    private Set<String> packages(String groupId) throws InterruptedException {
        Set<String> names = new HashSet<>();
        for (AppInfoEntity app : await((DataCallback<List<AppInfoEntity>> cb) -> manager.getAppsForGroupAsync(groupId, cb))) {
            names.add(app.packageName);
        }
        return names;
    }

    @Test
    public void createsGroupsRefusingTakenNamesAndListsThemWithApps() throws Exception {
        assertTrue(await(cb -> manager.createGroupSafely("games", 60_000, 0, 30_000, 2, cb)));
        assertFalse(await(cb -> manager.createGroupSafely("games", 1, 0, 1, 1, cb)));
        assertNull(create("games"));
        AppGroupEntity study = create("study");
        assertEquals(Boolean.TRUE, await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(study.groupId, "com.study.app", cb)));

        List<AppGroupEntity> groups = await(cb -> manager.getAllGroupsWithApps(cb));
        assertEquals(2, groups.size());
        for (AppGroupEntity group : groups) {
            int expected = group.groupName.equals("study") ? 1 : 0;
            assertEquals(expected, group.getAppCount());
        }
        assertTrue(await((DataCallback<AppGroupEntity> cb) -> manager.getGroupWithApps(study.groupId, cb)).containsApp("com.study.app"));

        manager.addGroupUsage(study.groupId, 5_000);
        manager.addGroupUsage(study.groupId, 5_000);
        manager.createSampleGroups();
        assertEquals(5, await((DataCallback<List<AppGroupEntity>> cb) -> manager.getAllGroups(cb)).size());
        assertEquals(10_000, await((DataCallback<AppGroupEntity> cb) -> manager.getGroup(study.groupId, cb)).usedMillis);
    }

    @Test
    public void addingAndSettingAppsMovesThemBetweenGroups() throws Exception {
        AppGroupEntity games = create("games");
        AppGroupEntity video = create("video");
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(games.groupId, "com.a", cb));
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(games.groupId, "com.b", cb));
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(video.groupId, "com.a", cb));
        assertEquals(Set.of("com.b"), packages(games.groupId));
        assertEquals(Set.of("com.a"), packages(video.groupId));

        AppInfoEntity kept = await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.a", cb));
        kept.todayUsedMillis = 5_000;
        manager.updateApp(kept);
        await((DataCallback<Boolean> cb) -> manager.addAppsToGroupSafely(video.groupId, Arrays.asList("com.a", "com.b"), cb));
        assertEquals(Set.of(), packages(games.groupId));
        assertEquals(Set.of("com.a", "com.b"), packages(video.groupId));
        assertEquals(5_000, await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.a", cb)).todayUsedMillis);

        await((DataCallback<Boolean> cb) -> manager.updateGroupAppsSafely(games.groupId, Arrays.asList("com.b", "com.c"), cb));
        assertEquals(Set.of("com.b", "com.c"), packages(games.groupId));
        assertEquals(Set.of("com.a"), packages(video.groupId));
    }

    @Test
    public void batchWriteReconcilesStoredGroupsWithTheJson() throws Exception {
        AppGroupEntity gone = create("gone");
        AppGroupEntity kept = create("kept");
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(gone.groupId, "com.gone", cb));
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(kept.groupId, "com.kept", cb));
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(kept.groupId, "com.moved", cb));
        manager.updateAppForegroundStatus("com.kept", true);
        AppGroupEntity stored = await((DataCallback<AppGroupEntity> cb) -> manager.getGroup(kept.groupId, cb));
        stored.usedMillis = 40_000;
        stored.extendCount = 1;
        stored.isLimited = true;
        stored.lastVideoIndex = 2;
        stored.videos = "[{\"path\":\"http://127.0.0.1/v.mp4\"}]";
        manager.updateGroup(stored);
        AppInfoEntity storedApp = await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.kept", cb));

        AppGroupEntity jsonKept = new AppGroupEntity(kept.groupId, "parent", "renamed");
        jsonKept.limitMillis = 90_000;
        AppInfoEntity jsonApp = new AppInfoEntity(kept.groupId, "parent", "com.kept");
        jsonApp.id = storedApp.id;
        jsonApp.todayUsedMillis = 7;
        jsonKept.addApp(jsonApp);
        jsonKept.addApp(new AppInfoEntity(kept.groupId, "parent", "com.new"));
        AppGroupEntity jsonFresh = new AppGroupEntity("fresh-id", "parent", "fresh");
        jsonFresh.addApp(new AppInfoEntity("fresh-id", "parent", "com.moved"));

        List<AppGroupEntity> result = await(cb -> manager.batchWriteJsonData(Arrays.asList(jsonFresh, jsonKept), cb));
        assertEquals(2, result.size());
        assertEquals(Set.of("com.moved"), packages("fresh-id"));
        assertNull(await((DataCallback<AppGroupEntity> cb) -> manager.getGroup(gone.groupId, cb)));
        assertNull(await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.gone", cb)));
        assertEquals("fresh", await((DataCallback<AppGroupEntity> cb) -> manager.getGroup("fresh-id", cb)).groupName);

        AppGroupEntity updated = await((DataCallback<AppGroupEntity> cb) -> manager.getGroupWithApps(kept.groupId, cb));
        assertEquals("renamed", updated.groupName);
        assertEquals(90_000, updated.limitMillis);
        assertEquals(40_000, updated.usedMillis);
        assertEquals(1, updated.extendCount);
        assertTrue(updated.isLimited);
        assertEquals(2, updated.lastVideoIndex);
        assertEquals(stored.videos, updated.videos);
        assertEquals(2, updated.getAppCount());
        AppInfoEntity app = await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.kept", cb));
        assertTrue(app.isInForeground);
        assertEquals(7, app.todayUsedMillis);

        assertEquals(2, await((DataCallback<List<AppGroupEntity>> cb) -> manager.batchWriteJsonData(null, cb)).size());
        assertEquals(Set.of("com.kept", "com.new"), packages(kept.groupId));
    }

    @Test
    public void restoreClearsForegroundFlagsAndDeleteRemovesGroupWithApps() throws Exception {
        AppGroupEntity games = create("games");
        await((DataCallback<Boolean> cb) -> manager.addAppToGroupSafely(games.groupId, "com.a", cb));
        manager.updateAppForegroundStatus("com.a", true);
        assertTrue(await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.a", cb)).isInForeground);

        assertTrue(await(cb -> manager.restoreGroupsOnStartup(cb)));
        assertFalse(await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.a", cb)).isInForeground);

        assertTrue(await(cb -> manager.deleteGroupSafely(games.groupId, cb)));
        assertNull(await((DataCallback<AppInfoEntity> cb) -> manager.checkAppInGroup("com.a", cb)));
        assertFalse(await(cb -> manager.deleteGroupSafely(games.groupId, cb)));
        assertEquals(new ArrayList<>(), await((DataCallback<List<AppGroupEntity>> cb) -> manager.getAllGroups(cb)));
    }
}
