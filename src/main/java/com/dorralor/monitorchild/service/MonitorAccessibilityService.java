package com.dorralor.monitorchild.service;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorralor.monitorchild.R;
import com.dorralor.monitorchild.data.entity.AppGroupEntity;
import com.dorralor.monitorchild.data.repository.DataCallback;
import com.dorralor.monitorchild.data.repository.GroupManager;
import com.dorralor.monitorchild.tool.AppInfoUtil;
import com.dorralor.monitorchild.websocket.WebSocketManager;

import org.json.JSONArray;

import java.util.List;

/**
 * 应用的入口：系统绑定的无障碍服务，记录前台应用的使用时长，超过分组限额时显示阻止悬浮窗
 */
public class MonitorAccessibilityService extends AccessibilityService
        implements VideoCallback, WalkDetector.WalkCallback, WebSocketManager.WebSocketListener {

    private static final String TAG = "MonitorService";
    /** 延时界面的背景色：半透明黑 */
    private static final String BLOCK_COLOR = "#CC000000";

    private GroupManager groupManager;
    private WalkDetector walkDetector;
    private WalkingTipFloatView walkingTipFloatView;
    private AccessbilityFloatView floatView;
    /** 当前被阻止的分组，onShow 时标记为受限 */
    private AppGroupEntity blockedGroup;
    private String foregroundPackage;
    private long foregroundSince;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        groupManager = GroupManager.getInstance(this);
        groupManager.restoreGroupsOnStartup(restored -> Log.i(TAG, "restored groups: " + restored));
        walkingTipFloatView = new WalkingTipFloatView(this);
        walkDetector = new WalkDetector(this, this);
        walkDetector.start();
        WebSocketManager.getInstance().init(getString(R.string.server_url), this);
        WebSocketManager.getInstance().connect();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (groupManager == null || event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && !packageName.equals(getPackageName()) && !packageName.equals(foregroundPackage)) {
            moveForeground(packageName);
        }
        if (packageName.equals(foregroundPackage)) {
            checkLimit(packageName);
        }
    }

    /** 旧的前台应用离开前台，其前台时长计入所在分组 */
    private void moveForeground(String packageName) {
        long now = System.currentTimeMillis();
        if (foregroundPackage != null) {
            long usedMillis = now - foregroundSince;
            groupManager.updateAppForegroundStatus(foregroundPackage, false);
            groupManager.checkAppInGroup(foregroundPackage, app -> {
                if (app != null) {
                    groupManager.addGroupUsage(app.groupId, usedMillis);
                }
            });
        }
        groupManager.updateAppForegroundStatus(packageName, true);
        foregroundPackage = packageName;
        foregroundSince = now;
    }

    private void checkLimit(String packageName) {
        long since = foregroundSince;
        groupManager.checkAppInGroup(packageName, app -> {
            if (app == null) {
                return;
            }
            groupManager.getGroup(app.groupId, group -> {
                if (group == null || (floatView != null && floatView.isShow)) {
                    return;
                }
                long usedMillis = group.usedMillis + System.currentTimeMillis() - since;
                if (usedMillis >= group.limitMillis + group.extendCount * group.singleExtendMillis) {
                    blockedGroup = group;
                    floatView = new AccessbilityFloatView(this, group, true, BLOCK_COLOR, this);
                }
            });
        });
    }

    @Override
    public void onShow() {
        blockedGroup.isLimited = true;
        blockedGroup.limitStartTime = System.currentTimeMillis();
        groupManager.updateGroup(blockedGroup);
    }

    @Override
    public void onFinishDelay(AppGroupEntity appGroup) {
        appGroup.extendCount++;
        appGroup.isLimited = false;
        groupManager.updateGroup(appGroup);
    }

    @Override
    public void onFinish(String groupId) {
        floatView.hideView();
        foregroundSince = System.currentTimeMillis();
        groupManager.getGroup(groupId, group -> {
            if (group != null) {
                group.usedMillis = 0;
                group.extendCount = 0;
                group.isLimited = false;
                group.lastVideoIndex++;
                groupManager.updateGroup(group);
            }
        });
    }

    @Override
    public void onWalking() {
        Log.i(TAG, "onWalking");
    }

    @Override
    public void onWalkingWhileUsingPhone() {
        walkingTipFloatView.showView();
    }

    @Override
    public void onStopWalking() {
        Log.i(TAG, "onStopWalking");
    }

    @Override
    public void onLowLightEnter(float lux) {
        Log.i(TAG, "onLowLightEnter: " + lux);
    }

    @Override
    public void onLowLightExit() {
        Log.i(TAG, "onLowLightExit");
    }

    @Override
    public void onMessage(String message) {
        JSONObject json = JSON.parseObject(message);
        String type = json.getString("type");
        if ("groups".equals(type)) {
            // 家长端下发的分组，与数据库同步
            List<AppGroupEntity> jsonGroups = json.getJSONArray("data").toJavaList(AppGroupEntity.class);
            groupManager.batchWriteJsonData(jsonGroups, new DataCallback<List<AppGroupEntity>>() {
                @Override
                public void onDataLoaded(List<AppGroupEntity> stored) {
                    Log.i(TAG, "groups synced: " + stored.size());
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "groups sync failed", e);
                }
            });
        } else if ("apps".equals(type)) {
            // 上报已安装的非系统应用
            try {
                org.json.JSONObject reply = new org.json.JSONObject();
                reply.put("type", "apps");
                reply.put("data", new JSONArray(AppInfoUtil.convertToJsonString(AppInfoUtil.getInstalledApps(this, false))));
                WebSocketManager.getInstance().sendMessage(reply);
            } catch (Exception e) {
                Log.e(TAG, "apps report failed", e);
            }
        } else {
            Log.i(TAG, "message: " + message);
        }
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    public void onDisconnected(String reason) {
        Log.i(TAG, "onDisconnected: " + reason);
    }

    @Override
    public void onError(String error) {
        Log.w(TAG, "onError: " + error);
    }

    @Override
    public void onReconnecting(int attempt) {
        Log.i(TAG, "onReconnecting: " + attempt);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (walkDetector != null) {
            walkDetector.stop();
        }
        WebSocketManager.getInstance().disconnect();
        super.onDestroy();
    }
}
