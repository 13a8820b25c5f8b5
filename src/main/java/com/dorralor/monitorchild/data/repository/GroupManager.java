package com.dorralor.monitorchild.data.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorralor.monitorchild.data.db.AppDao;
import com.dorralor.monitorchild.data.db.AppDatabase;
import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.entity.AppInfoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All DAO work except getAppsForGroup runs on one background thread, so queued tasks run one at a
 * time in the order they were submitted. Callback results are posted to the main looper.
 */
public class GroupManager {

    private static volatile GroupManager instance;

    private final AppDao dao;
    private final ExecutorService executor;

    private GroupManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity. Only the
        // first caller's context is used.
        this.dao = AppDatabase.getInstance(context.getApplicationContext()).appDao();
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static GroupManager getInstance(Context context) {
        // Double-checked locking. The volatile field makes sure other threads see a fully built
        // instance.
        if (instance == null) {
            synchronized (GroupManager.class) {
                if (instance == null) {
                    instance = new GroupManager(context);
                }
            }
        }
        return instance;
    }

    public void createGroup(String groupName, long limitMillis, int extendCount, long singleExtendMillis, int maxExtendCount) {
        String groupId = UUID.randomUUID().toString();
        String userId = "uuuuuuuuid";
        AppGroupEntity group = new AppGroupEntity(groupId, userId, groupName);
        group.limitMillis = limitMillis;
        group.extendCount = extendCount;
        group.singleExtendMillis = singleExtendMillis;
        group.maxExtendCount = maxExtendCount;
        group.usedMillis = 0;
        group.isLimited = false;
        group.limitStartTime = 0;
        // Fire-and-forget insert with no duplicate-name check and no result.
        executor.execute(() -> dao.insertGroup(group));
    }

    public void createGroupSafely(String groupName, long limitMillis, int extendCount,
                                  long singleExtendMillis, int maxExtendCount,
                                  DataCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                // The name check and the insert run in the same single-thread task. Another create
                // call from this class cannot slip in between them.
                int count = dao.getGroupCountByName(groupName);
                if (count > 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // false means a group with this name already exists. Failures go to
                        // onError instead.
                        if (callback != null) callback.onDataLoaded(false);
                    });
                    return;
                }
                String groupId = UUID.randomUUID().toString();
                String userId = "uuuuuuuuid";
                AppGroupEntity group = new AppGroupEntity(groupId, userId, groupName);
                group.limitMillis = limitMillis;
                group.extendCount = extendCount;
                group.singleExtendMillis = singleExtendMillis;
                group.maxExtendCount = maxExtendCount;
                group.usedMillis = 0;
                group.isLimited = false;
                group.limitStartTime = 0;
                dao.insertGroup(group);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(true);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    public void createGroupSafelyWithResult(String groupName, long limitMillis, int extendCount,
                                            long singleExtendMillis, int maxExtendCount,
                                            DataCallback<AppGroupEntity> callback) {
        executor.execute(() -> {
            try {
                int count = dao.getGroupCountByName(groupName);
                if (count > 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // null means the name is taken, not that something failed.
                        if (callback != null) callback.onDataLoaded(null);
                    });
                    return;
                }
                String groupId = UUID.randomUUID().toString();
                String userId = "uuuuuuuuid";
                AppGroupEntity group = new AppGroupEntity(groupId, userId, groupName);
                group.limitMillis = limitMillis;
                group.extendCount = extendCount;
                group.singleExtendMillis = singleExtendMillis;
                group.maxExtendCount = maxExtendCount;
                group.usedMillis = 0;
                group.isLimited = false;
                group.limitStartTime = 0;
                // Starts with an empty in-memory app list so the caller can add apps to the
                // returned object.
                group.apps = new ArrayList<>();
                dao.insertGroup(group);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(group);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    public void addAppToGroup(String groupId, String packageName) {
        String userId = "uuuuuuuuid";
        AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
        executor.execute(() -> dao.insertApp(app));
    }

    public void addAppToGroupSafely(String groupId, String packageName, DataCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                // Removes the package's row from whichever group holds it, so the app moves to
                // this group. Its foreground state and today's usage start again at zero.
                AppInfoEntity existing = dao.getAppByPackage(packageName);
                if (existing != null) {
                    dao.deleteAppByPackage(packageName);
                }
                String userId = "uuuuuuuuid";
                AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
                dao.insertApp(app);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(true);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    public void setAppsToGroup(String groupId, List<String> packages) {
        executor.execute(() -> {
            // Replaces this group's apps. Rows for the same package in other groups are left as
            // they are.
            dao.deleteAppsForGroup(groupId);
            for (String packageName : packages) {
                String userId = "uuuuuuuuid";
                AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
                dao.insertApp(app);
            }
        });
    }

    public void updateAppForegroundStatus(String packageName, boolean isInForeground) {
        // The time is taken on the calling thread when the call is made, not when the queued write
        // runs.
        long currentTime = System.currentTimeMillis();
        executor.execute(() -> dao.updateAppForegroundStatus(packageName, isInForeground, currentTime));
    }

    public void updateGroupUsedTime(String groupId, long usedMillis) {
        executor.execute(() -> dao.updateGroupUsedTime(groupId, usedMillis));
    }

    public void getGroup(String groupId, DataCallback<AppGroupEntity> callback) {
        executor.execute(() -> {
            AppGroupEntity group = dao.getGroup(groupId);
            // Runs on the main thread. Here callback must be non-null, and group is null when the
            // id is unknown.
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(group));
        });
    }

    public void getAppByPackage(String packageName, DataCallback<AppInfoEntity> callback) {
        executor.execute(() -> {
            AppInfoEntity app = dao.getAppByPackage(packageName);
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(app));
        });
    }

    public void deleteGroup(String groupId) {
        executor.execute(() -> {
            AppGroupEntity group = dao.getGroup(groupId);
            if (group != null) {
                // Nothing happens when the group does not exist.
                dao.deleteGroup(group);
                dao.deleteAppsForGroup(groupId);
            }
        });
    }

    public void deleteGroupSafely(String groupId, DataCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                AppGroupEntity group = dao.getGroup(groupId);
                if (group != null) {
                    // Apps are deleted before the group. onDataLoaded(false) means no group had
                    // this id.
                    dao.deleteAppsForGroup(groupId);
                    dao.deleteGroup(group);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) callback.onDataLoaded(true);
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null) callback.onDataLoaded(false);
                    });
                }
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    public void getAllGroups(DataCallback<List<AppGroupEntity>> callback) {
        executor.execute(() -> {
            List<AppGroupEntity> groups = dao.getAllGroups();
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(groups));
        });
    }

    /**
     * Queries on the calling thread, outside the executor, so it is not ordered with queued
     * writes.
     */
    public List<AppInfoEntity> getAppsForGroup(String groupId) {
        return dao.getAppsForGroup(groupId);
    }

    public void updateGroup(AppGroupEntity group) {
        executor.execute(() -> dao.updateGroup(group));
    }

    public void updateApp(AppInfoEntity app) {
        executor.execute(() -> dao.updateApp(app));
    }

    public void restoreGroupsOnStartup(DataCallback<Boolean> callback) {
        // This callback runs on the main thread. restoreGroupsData then moves the work back onto
        // the executor.
        getAllGroups(groups -> {
            if (groups == null || groups.isEmpty()) {
                callback.onDataLoaded(true);
                return;
            }
            restoreGroupsData(groups, callback);
        });
    }

    private void restoreGroupsData(List<AppGroupEntity> groups, DataCallback<Boolean> callback) {
        executor.execute(() -> {
            // Clears every stored foreground flag, so no app starts out marked as in the
            // foreground.
            for (AppGroupEntity group : groups) {
                if (shouldResetDailyUsage()) {
                    group.usedMillis = 0;
                    dao.updateGroup(group);
                }
                List<AppInfoEntity> apps = dao.getAppsForGroup(group.groupId);
                for (AppInfoEntity app : apps) {
                    app.isInForeground = false;
                    dao.updateApp(app);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(true));
        });
    }

    /**
     * Always returns false, so a restore never clears usedMillis.
     */
    private boolean shouldResetDailyUsage() {
        return false; // 默认不重置
    }

    public void createSampleGroups() {
        // Limits are in milliseconds. For example, 2 * 60 * 60 * 1000 = 7,200,000 ms (2 h), with
        // 30 * 60 * 1000 = 1,800,000 ms (30 min) per extension. These int products stay below
        // Integer.MAX_VALUE.
        createGroup("游戏应用", 2 * 60 * 60 * 1000, 0, 30 * 60 * 1000, 3);
        createGroup("学习应用", 4 * 60 * 60 * 1000, 0, 60 * 60 * 1000, 2);
        createGroup("娱乐应用", 1 * 60 * 60 * 1000, 0, 15 * 60 * 1000, 1);
    }

    public void addGroupUsage(String groupId, long additionalUsageMillis) {
        // Reads and writes the group in one executor task, so calls in quick succession each add
        // to the stored value. An unknown groupId is ignored.
        executor.execute(() -> {
            AppGroupEntity group = dao.getGroup(groupId);
            if (group != null) {
                group.usedMillis += additionalUsageMillis;
                dao.updateGroup(group);
            }
        });
    }

    public void checkAppInGroup(String packageName, DataCallback<AppInfoEntity> callback) {
        getAppByPackage(packageName, callback);
    }

    public void checkAppInOtherGroups(String packageName, String excludeGroupId,
                                      DataCallback<AppInfoEntity> callback) {
        executor.execute(() -> {
            AppInfoEntity existing = dao.getAppByPackage(packageName);
            // Returns null when the package is in no group or only in excludeGroupId. A stored row
            // must have a non-null groupId.
            if (existing != null && !existing.groupId.equals(excludeGroupId)) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(existing));
            } else {
                new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(null));
            }
        });
    }

    public void getAppsForGroupAsync(String groupId, DataCallback<List<AppInfoEntity>> callback) {
        executor.execute(() -> {
            List<AppInfoEntity> apps = dao.getAppsForGroup(groupId);
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(apps));
        });
    }

    public void getGroupWithApps(String groupId, DataCallback<AppGroupEntity> callback) {
        executor.execute(() -> {
            AppGroupEntity group = dao.getGroup(groupId);
            if (group != null) {
                // apps is not a Room column, so it is loaded separately and attached here.
                group.apps = dao.getAppsForGroup(groupId);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(group));
        });
    }

    public void getAllGroupsWithApps(DataCallback<List<AppGroupEntity>> callback) {
        executor.execute(() -> {
            List<AppGroupEntity> groups = dao.getAllGroups();
            for (AppGroupEntity group : groups) {
                group.apps = dao.getAppsForGroup(group.groupId);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onDataLoaded(groups));
        });
    }

    public void createGroupWithApps(String groupName, long limitMillis, int extendCount,
                                    long singleExtendMillis, int maxExtendCount, List<String> packageNames) {
        executor.execute(() -> {
            String groupId = UUID.randomUUID().toString();
            String userId = "uuuuuuuuid";
            AppGroupEntity group = new AppGroupEntity(groupId, userId, groupName);
            group.limitMillis = limitMillis;
            group.extendCount = extendCount;
            group.singleExtendMillis = singleExtendMillis;
            group.maxExtendCount = maxExtendCount;
            group.usedMillis = 0;
            group.isLimited = false;
            group.limitStartTime = 0;
            dao.insertGroup(group);

            if (packageNames != null && !packageNames.isEmpty()) {
                for (String packageName : packageNames) {
                    AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
                    dao.insertApp(app);
                    // Only the local object is updated. It is never passed back to the caller.
                    group.addApp(app);
                }
            }
        });
    }

    public void updateGroupApps(String groupId, List<String> packageNames) {
        executor.execute(() -> {
            dao.deleteAppsForGroup(groupId);
            if (packageNames != null && !packageNames.isEmpty()) {
                for (String packageName : packageNames) {
                    String userId = "uuuuuuuuid";
                    AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
                    dao.insertApp(app);
                }
            }
        });
    }

    public void updateGroupAppsSafely(String groupId, List<String> packageNames, DataCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                // 先删除该组的所有应用
                dao.deleteAppsForGroup(groupId);

                if (packageNames != null && !packageNames.isEmpty()) {
                    for (String packageName : packageNames) {
                        // 删除其他组中可能存在的该应用
                        dao.deleteAppByPackage(packageName);

                        // 重新插入
                        String userId = "uuuuuuuuid";
                        AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
                        dao.insertApp(app);
                    }
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(true);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    public void addAppsToGroupSafely(String groupId, List<String> packageNames, DataCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                // 先检查该组已有的应用
                List<AppInfoEntity> existingApps = dao.getAppsForGroup(groupId);
                // Packages already in this group keep their existing row and usage. Only new
                // packages are moved here from other groups.
                java.util.Set<String> existingPackages = new java.util.HashSet<>();
                for (AppInfoEntity app : existingApps) {
                    existingPackages.add(app.packageName);
                }

                if (packageNames != null && !packageNames.isEmpty()) {
                    for (String packageName : packageNames) {
                        // 如果该包名已经在该组中，跳过添加
                        if (!existingPackages.contains(packageName)) {
                            dao.deleteAppByPackage(packageName); // 先删除可能存在的该应用（来自不同组）

                            String userId = "uuuuuuuuid";
                            AppInfoEntity app = new AppInfoEntity(groupId, userId, packageName);
                            dao.insertApp(app);
                        }
                    }
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(true);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    public void deleteAppByPackage(String packageName, DataCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                dao.deleteAppByPackage(packageName);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(true);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    /**
     * Reconciles the database with the JSON groups. Stored groups missing from the JSON are
     * deleted along with their apps, new groups are inserted, and existing groups take the JSON
     * settings but keep their runtime counters. A null list leaves the stored groups as they are.
     */
    public void batchWriteJsonData(List<AppGroupEntity> jsonGroups, DataCallback<List<AppGroupEntity>> callback) {
        executor.execute(() -> {
            try {
                // 获取当前数据库中所有分组
                List<AppGroupEntity> dbGroups = dao.getAllGroups();

                // 创建JSON中分组ID的集合用于快速查找
                java.util.Set<String> jsonGroupIds = new java.util.HashSet<>();
                if (jsonGroups != null) {
                    for (AppGroupEntity jsonGroup : jsonGroups) {
                        jsonGroupIds.add(jsonGroup.groupId);
                    }
                }

                // 删除数据库中JSON文件找不到的分组
                for (AppGroupEntity dbGroup : dbGroups) {
                    if (jsonGroups != null && !jsonGroupIds.contains(dbGroup.groupId)) {
                        // 先删除该组下的所有应用
                        dao.deleteAppsForGroup(dbGroup.groupId);
                        // 删除分组
                        dao.deleteGroup(dbGroup);
                    }
                }

                // 处理JSON文件中的分组
                for (AppGroupEntity jsonGroup : jsonGroups != null ? jsonGroups : java.util.Collections.<AppGroupEntity>emptyList()) {
                    AppGroupEntity existingGroup = dao.getGroup(jsonGroup.groupId);

                    if (existingGroup == null) {
                        // 如果分组不存在，直接写入
                        dao.insertGroup(jsonGroup);
                    } else {
                        // 如果分组已存在，保护关键字段
                        // 保护这些字段不被JSON文件覆盖
                        jsonGroup.usedMillis = existingGroup.usedMillis;
                        jsonGroup.limitStartTime = existingGroup.limitStartTime;
                        jsonGroup.todayUsedMillis = existingGroup.todayUsedMillis;
                        jsonGroup.isLimited = existingGroup.isLimited;
                        jsonGroup.extendCount = existingGroup.extendCount;
                        // 保护视频相关字段
                        if (jsonGroup.lastVideoIndex == 0 && existingGroup.lastVideoIndex != 0) {
                            jsonGroup.lastVideoIndex = existingGroup.lastVideoIndex;
                        }
                        if ("[]".equals(jsonGroup.videos) && !"[]".equals(existingGroup.videos)) {
                            jsonGroup.videos = existingGroup.videos;
                        }

                        // 更新分组信息（受保护的字段保持原样）
                        dao.updateGroup(jsonGroup);
                    }

                    // 处理该组下的应用

                    // 多余数据 - 数据库有但JSON文件找不到的应用
                    List<AppInfoEntity> existingApps = dao.getAppsForGroup(jsonGroup.groupId);
                    java.util.Set<String> jsonAppPackages = new java.util.HashSet<>();
                    if (jsonGroup.apps != null) {
                        for (AppInfoEntity jsonApp : jsonGroup.apps) {
                            jsonAppPackages.add(jsonApp.packageName);
                        }
                    }

                    // 删除数据库中有但JSON中没有的应用
                    for (AppInfoEntity dbApp : existingApps) {
                        if (!jsonAppPackages.contains(dbApp.packageName)) {
                            // Deletes this group's row alone, so a row that an earlier JSON group
                            // just wrote for the same package stays.
                            dao.deleteApp(dbApp);
                        }
                    }

                    // 缺失数据 - JSON文件中有但数据库找不到的应用
                    if (jsonGroup.apps != null) {
                        for (AppInfoEntity jsonApp : jsonGroup.apps) {
                            // 检查数据库中是否已存在该应用
                            AppInfoEntity existingApp = dao.getAppByGroupAndPackage(jsonApp.groupId, jsonApp.packageName);
                            if (existingApp == null) {
                                // 如果不存在，则写入
                                dao.insertApp(jsonApp);
                            } else {
                                // 如果已存在，保护特定字段
                                jsonApp.isInForeground = existingApp.isInForeground;
                                jsonApp.lastForegroundTime = existingApp.lastForegroundTime;
                                dao.updateApp(jsonApp);
                            }
                        }
                    }
                }

                // 重新获取处理后的完整数据
                List<AppGroupEntity> updatedGroups = dao.getAllGroups();
                for (AppGroupEntity group : updatedGroups) {
                    group.apps = dao.getAppsForGroup(group.groupId);
                }

                // 返回更新后的数据
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onDataLoaded(updatedGroups);
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }
}
