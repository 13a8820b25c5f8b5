/*
 * Lists installed packages through PackageManager and turns each into an AppInfo holding label,
 * package name, system flag and app icon as Base64 PNG. getInstalledApps optionally drops packages
 * flagged FLAG_SYSTEM and encodes each icon via drawableToBase64. convertToJsonString then
 * serialises the list with AppInfo.toJson into one JSON array string.
 */
package com.dorralor.monitorchild.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoUtil {

    // 定义一个类来保存应用信息
    public static class AppInfo {
        public String name;
        public String packageName;
        public boolean isSystemApp;

        public String iconBase64;


        public AppInfo(String name, String packageName, boolean isSystemApp, String iconBase64) {
            this.name = name;
            this.packageName = packageName;
            this.isSystemApp = isSystemApp;
            this.iconBase64 = iconBase64;
        }

        /**
         * The field iconBase64 is written under the key "icon", so readers of the JSON must use
         * that key.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("packageName", packageName);
            jsonObject.put("isSystemApp", isSystemApp);
            jsonObject.put("icon", iconBase64); // 图标的Base64编码
            return jsonObject;
        }
    }

    public static List<AppInfo> getInstalledApps(Context context, boolean includeSystemApps) {
        List<AppInfo> installedApps = new ArrayList<>();

        // 获取PackageManager
        PackageManager packageManager = context.getPackageManager();

        // 获取所有已安装应用的PackageInfo
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        // Flags 0 request no extra package details, and on newer Android versions the platform's
        // package-visibility rules can narrow the list returned.
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;

            // 检查是否为系统应用
            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            // 如果只要求返回非系统应用，并且当前应用是系统应用，则跳过
            if (!includeSystemApps && isSystemApp) {
                continue;
            }

            // 获取应用名称和包名
            String appName = appInfo.loadLabel(packageManager).toString();
            String packageName = appInfo.packageName;


            // 获取应用图标并转换为Base64编码
            Drawable iconDrawable = appInfo.loadIcon(packageManager);
            // The call does one icon render and PNG compression per included package.
            String iconBase64 = drawableToBase64(iconDrawable);


            // 添加到结果列表
            installedApps.add(new AppInfo(appName, packageName, isSystemApp, iconBase64));
        }

        return installedApps;
    }

    private static String drawableToBase64(Drawable drawable) {

        // A null icon becomes an empty string, so the entry still serialises with an empty "icon"
        // value.
        if (drawable == null) {
            return "";
        }

        Bitmap bitmap;

        // 如果Drawable是BitmapDrawable，直接转换
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is reused without copying or scaling.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // 如果不是，创建一个Bitmap，并将Drawable绘制到Bitmap上
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        // 将Bitmap转换为Base64字符串
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect; NO_WRAP keeps the Base64 output on
        // one line for embedding in JSON.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    // 将AppInfo列表转换为JSON字符串
    public static String convertToJsonString(List<AppInfo> appInfoList) {
        JSONArray jsonArray = new JSONArray();
        // An entry whose toJson throws is logged and skipped, so the array can hold fewer items
        // than the list.
        for (AppInfo appInfo : appInfoList) {
            try {
                jsonArray.put(appInfo.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }
}
