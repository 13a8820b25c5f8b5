package com.dorralor.monitorchild.service;

import com.dorralor.monitorchild.data.entity.AppGroupEntity;

/**
 * AccessbilityFloatView 的回调
 */
public interface VideoCallback {

    /** 悬浮窗已显示 */
    void onShow();

    /** 视频播放结束 */
    void onFinish(String groupId);

    /** 用户选择延时 */
    void onFinishDelay(AppGroupEntity appGroup);
}
