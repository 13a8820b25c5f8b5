/*
 * Empty device-admin receiver; all behavior comes from the DeviceAdminReceiver base class.
 */
package com.dorralor.monitorchild.device;

import android.app.admin.DeviceAdminReceiver;

/**
 * 设备管理应用接收器
 */
public class AdminReceiver extends DeviceAdminReceiver {


    public AdminReceiver() {
    }
}
