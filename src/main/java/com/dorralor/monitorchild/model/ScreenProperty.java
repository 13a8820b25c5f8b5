package com.dorralor.monitorchild.model;

/**
 * 屏幕尺寸（像素）
 */
public class ScreenProperty {

    private final int screenWidthPx;
    private final int screenHeightPx;

    public ScreenProperty(int screenWidthPx, int screenHeightPx) {
        this.screenWidthPx = screenWidthPx;
        this.screenHeightPx = screenHeightPx;
    }

    public int getScreenWidthPx() {
        return screenWidthPx;
    }

    public int getScreenHeightPx() {
        return screenHeightPx;
    }
}
