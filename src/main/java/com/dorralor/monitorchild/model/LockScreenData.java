/*
 * Plain data holder for lock-screen settings: three string fields, a package whitelist and a lock
 * window in epoch milliseconds, plus two checks that read them.
 */
package com.dorralor.monitorchild.model;

import java.util.List;

public class LockScreenData {

    private String bt1;
    private String bt2;
    private String bt3;
    private List<String> whitelist; // 白名单
    private long startTime; // 锁屏开始时间（时间戳，毫秒）
    private long stopTime; // 锁屏结束时间（时间戳，毫秒）

    public LockScreenData() {
    }

    /**
     * Leaves startTime and stopTime at 0, so isInLockTimeRange returns false until both are set to
     * positive values.
     */
    public LockScreenData(String bt1, String bt2, String bt3, List<String> whitelist) {
        this.bt1 = bt1;
        this.bt2 = bt2;
        this.bt3 = bt3;
        this.whitelist = whitelist;
    }

    public LockScreenData(String bt1, String bt2, String bt3, List<String> whitelist, long startTime, long stopTime) {
        this.bt1 = bt1;
        this.bt2 = bt2;
        this.bt3 = bt3;
        this.whitelist = whitelist;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public String getBt1() {
        return bt1;
    }

    public void setBt1(String bt1) {
        this.bt1 = bt1;
    }

    public String getBt2() {
        return bt2;
    }

    public void setBt2(String bt2) {
        this.bt2 = bt2;
    }

    public String getBt3() {
        return bt3;
    }

    public void setBt3(String bt3) {
        this.bt3 = bt3;
    }

    public List<String> getWhitelist() {
        return whitelist;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it are seen by
     * isInWhitelist.
     */
    public void setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * 判断指定的应用包名是否在白名单中
     * @param packageName 应用包名
     * @return 如果在白名单中返回true，否则返回false
     */
    public boolean isInWhitelist(String packageName) {
        // A null whitelist means no package is whitelisted; an empty list gives the same answer
        // through contains.
        if (whitelist == null) {
            return false;
        }
        // Exact match through List.contains, so package names must be equal strings, case
        // included.
        return whitelist.contains(packageName);
    }

    /**
     * 判断当前时间是否在锁屏时间范围内
     * @return 如果当前时间在锁屏时间范围内返回true，否则返回false
     */
    public boolean isInLockTimeRange() {
        // Zero or negative on either bound disables the window, so an unset time never locks.
        if (startTime <= 0 || stopTime <= 0) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        // Both ends are inclusive: with startTime 1000 and stopTime 2000, times 1000 and 2000 both
        // count as inside. If stopTime is before startTime, no time matches.
        return currentTime >= startTime && currentTime <= stopTime;
    }

    @Override
    public String toString() {
        return "LockScreenData{" +
                "bt1='" + bt1 + '\'' +
                ", bt2='" + bt2 + '\'' +
                ", bt3='" + bt3 + '\'' +
                ", whitelist=" + whitelist +
                ", startTime=" + startTime +
                ", stopTime=" + stopTime +
                '}';
    }
}
