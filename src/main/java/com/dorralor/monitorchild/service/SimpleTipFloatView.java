package com.dorralor.monitorchild.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorralor.monitorchild.tool.MyTool;

/**
 * 在无障碍 WindowManager 上显示一张提示图片，点击后隐藏
 */
public class SimpleTipFloatView {

    public boolean isShow = false;

    private final AccessibilityService mAccessibilityService;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams wmParams;
    private final ImageView mFloatingView;

    public SimpleTipFloatView(AccessibilityService accessibilityService, int imageRes) {
        mAccessibilityService = accessibilityService;
        mWindowManager = (WindowManager) accessibilityService.getSystemService(Context.WINDOW_SERVICE);

        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.format = PixelFormat.TRANSLUCENT;
        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.CENTER;

        mFloatingView = new ImageView(accessibilityService);
        mFloatingView.setImageResource(imageRes);
        mFloatingView.setOnClickListener(v -> hideView());
    }

    public void showView() {
        if (isShow || !MyTool.checkFloatPermission(mAccessibilityService)) {
            return;
        }
        mWindowManager.addView(mFloatingView, wmParams);
        isShow = true;
    }

    public void hideView() {
        if (!isShow) {
            return;
        }
        mWindowManager.removeView(mFloatingView);
        isShow = false;
    }
}
