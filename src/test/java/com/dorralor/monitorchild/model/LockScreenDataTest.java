package com.dorralor.monitorchild.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LockScreenDataTest {

    @Test
    public void whitelistMatchesListedPackagesOnly() {
        LockScreenData data = new LockScreenData("a", "b", "c", Arrays.asList("com.school.app"));
        assertTrue(data.isInWhitelist("com.school.app"));
        assertFalse(data.isInWhitelist("com.game.app"));
        assertFalse(new LockScreenData("a", "b", "c", null).isInWhitelist("com.school.app"));
    }

    @Test
    public void lockWindowCoversNowUntilItsStopAndNeedsBothBounds() {
        long now = System.currentTimeMillis();
        assertTrue(new LockScreenData("a", "b", "c", null, now - 60_000, now + 60_000).isInLockTimeRange());
        assertFalse(new LockScreenData("a", "b", "c", null, now - 120_000, now - 60_000).isInLockTimeRange());
        assertFalse(new LockScreenData("a", "b", "c", null).isInLockTimeRange());
    }
}
