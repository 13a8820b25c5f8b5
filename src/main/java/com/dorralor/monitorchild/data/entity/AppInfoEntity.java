package com.dorralor.monitorchild.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * One row per package, linked to its group through groupId.
 */
@Entity(tableName = "app_info")
public class AppInfoEntity {

    @PrimaryKey
    @NonNull
    public String id;

    public String groupId;

    public String userId;

    public String packageName;

    /**
     * This flag and lastForegroundTime are runtime state. batchWriteJsonData keeps the stored
     * values when JSON updates an existing app.
     */
    public boolean isInForeground;

    public long lastForegroundTime;

    public long todayUsedMillis;

    public AppInfoEntity() {}

    public AppInfoEntity(String groupId, String userId, String packageName) {
        this.id = UUID.randomUUID().toString();
        this.groupId = groupId;
        this.userId = userId;
        this.packageName = packageName;
        this.isInForeground = false;
        this.lastForegroundTime = 0L;
        this.todayUsedMillis = 0L;
    }
}
