package com.dorralor.monitorchild.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Room row for a usage-limit group. Its member apps are stored as app_info rows that share this
 * groupId.
 */
@Entity(tableName = "app_groups")
public class AppGroupEntity {

    @PrimaryKey
    @NonNull
    public String groupId;

    public String userId;

    public String groupName;

    public long limitMillis;

    public int extendCount;

    public int maxExtendCount;

    public long singleExtendMillis;

    public long usedMillis;

    public boolean isLimited;

    public long limitStartTime;

    public long todayUsedMillis;

    public int lastVideoIndex;

    public String videos;

    /**
     * Room does not store this list. GroupManager fills it from app_info when a caller asks for
     * groups with their apps.
     */
    @Ignore
    public List<AppInfoEntity> apps;

    /**
     * Every other field keeps its Java default, so maxExtendCount is 0 and videos is null, unlike
     * the three-argument constructor.
     */
    public AppGroupEntity() {
        this.apps = new ArrayList<>();
    }

    public AppGroupEntity(String groupId, String userId, String groupName) {
        this.groupId = groupId;
        this.userId = userId;
        this.groupName = groupName;
        this.limitMillis = 0L;
        this.extendCount = 0;
        this.maxExtendCount = 3;
        this.singleExtendMillis = 0L;
        this.usedMillis = 0L;
        this.isLimited = false;
        this.limitStartTime = 0L;
        this.todayUsedMillis = 0L;
        this.lastVideoIndex = 0;
        // "[]" marks an empty video list. batchWriteJsonData treats this exact string as unset.
        this.videos = "[]";
        this.apps = new ArrayList<>();
    }

    public void addApp(AppInfoEntity app) {
        if (this.apps == null) {
            this.apps = new ArrayList<>();
        }
        this.apps.add(app);
    }

    /**
     * Changes only the in-memory list, not the database. Every listed app needs a non-null
     * packageName.
     */
    public void removeApp(String packageName) {
        if (this.apps != null) {
            this.apps.removeIf(app -> app.packageName.equals(packageName));
        }
    }

    public int getAppCount() {
        return this.apps != null ? this.apps.size() : 0;
    }

    public boolean containsApp(String packageName) {
        if (this.apps == null) {
            return false;
        }
        return this.apps.stream().anyMatch(app -> app.packageName.equals(packageName));
    }
}
