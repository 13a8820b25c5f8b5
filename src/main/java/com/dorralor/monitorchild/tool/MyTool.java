package com.dorralor.monitorchild.tool;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorralor.monitorchild.model.ScreenProperty;

public class MyTool {

    // 获取屏幕宽高（像素）
    public static ScreenProperty getAndroiodScreenProperty(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new ScreenProperty(metrics.widthPixels, metrics.heightPixels);
    }

    // 是否有悬浮窗权限
    public static boolean checkFloatPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
