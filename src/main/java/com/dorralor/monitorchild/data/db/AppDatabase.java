package com.dorralor.monitorchild.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.entity.AppInfoEntity;

@Database(entities = {AppGroupEntity.class, AppInfoEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;

    public abstract AppDao appDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // GroupManager.getAppsForGroup queries on the calling thread.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "monitorchild.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
