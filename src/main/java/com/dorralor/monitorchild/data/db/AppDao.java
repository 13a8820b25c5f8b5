package com.dorralor.monitorchild.data.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.entity.AppInfoEntity;

import java.util.List;

@Dao
public interface AppDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertGroup(AppGroupEntity group);

    @Update
    void updateGroup(AppGroupEntity group);

    @Delete
    void deleteGroup(AppGroupEntity group);

    @Query("SELECT * FROM app_groups WHERE groupId = :groupId")
    AppGroupEntity getGroup(String groupId);

    @Query("SELECT * FROM app_groups")
    List<AppGroupEntity> getAllGroups();

    @Query("SELECT COUNT(*) FROM app_groups WHERE groupName = :groupName")
    int getGroupCountByName(String groupName);

    @Query("UPDATE app_groups SET usedMillis = :usedMillis WHERE groupId = :groupId")
    void updateGroupUsedTime(String groupId, long usedMillis);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertApp(AppInfoEntity app);

    @Update
    void updateApp(AppInfoEntity app);

    @Query("SELECT * FROM app_info WHERE groupId = :groupId")
    List<AppInfoEntity> getAppsForGroup(String groupId);

    @Query("SELECT * FROM app_info WHERE packageName = :packageName LIMIT 1")
    AppInfoEntity getAppByPackage(String packageName);

    @Query("SELECT * FROM app_info WHERE groupId = :groupId AND packageName = :packageName LIMIT 1")
    AppInfoEntity getAppByGroupAndPackage(String groupId, String packageName);

    @Delete
    void deleteApp(AppInfoEntity app);

    @Query("DELETE FROM app_info WHERE packageName = :packageName")
    void deleteAppByPackage(String packageName);

    @Query("DELETE FROM app_info WHERE groupId = :groupId")
    void deleteAppsForGroup(String groupId);

    @Query("UPDATE app_info SET isInForeground = :isInForeground, lastForegroundTime = :time WHERE packageName = :packageName")
    void updateAppForegroundStatus(String packageName, boolean isInForeground, long time);
}
