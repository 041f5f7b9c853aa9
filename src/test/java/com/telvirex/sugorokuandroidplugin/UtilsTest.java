/*
 * Tests the Utils plugin against the app that UnityLaunch.start() sets up before each test. It
 * covers the package name, the device check when a given package is installed, free storage
 * computed from StatFs counts, and traffic as received plus sent bytes. UidTrafficStats replaces
 * Robolectric's TrafficStats shadow for the whole class through @Config.
 */
package com.telvirex.sugorokuandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;

import com.galnetra.flowerdrops.UnityLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilsTest.UidTrafficStats.class)
public class UtilsTest {

    /** Robolectric's TrafficStats shadow has no per-uid counts: this one keeps them for one uid. */
    @Implements(TrafficStats.class)
    public static class UidTrafficStats extends ShadowTrafficStats {
        /**
         * Static fields that every test in this class shares; a test sets them before the call it
         * checks, and any other uid reads 0.
         */
        static int uid;
        static long rx;
        static long tx;

        @Implementation
        protected static long getUidRxBytes(int forUid) {
            return forUid == uid ? rx : 0;
        }

        @Implementation
        protected static long getUidTxBytes(int forUid) {
            return forUid == uid ? tx : 0;
        }
    }

    private Activity unity;
    private final Utils utils = new Utils();

    @Before
    public void startUnity() {
        // Runs before each test, so the app is launched and UnityPlayer.currentActivity is set for
        // Utils.
        unity = UnityLaunch.start();
    }

    @Test
    public void packageNameIsTheApps() {
        assertEquals("com.galnetra.flowerdrops", utils.GetPackageName());
    }

    @Test
    public void superSuInstalledMeansFalse() {
        // Registers an installed package with the shadow package manager, and the test expects
        // CheckDeviceStatus to answer false once it is present.
        PackageInfo superSu = new PackageInfo();
        superSu.packageName = "eu.chainfire.supersu";
        shadowOf(unity.getPackageManager()).installPackage(superSu);
        assertFalse(utils.CheckDeviceStatus());
    }

    @Test
    public void freeSpaceIsAvailableBlocksTimesBlockSize() {
        // The stats are the path, total blocks, free blocks and available blocks; the expected
        // value uses the available count, 1,000,000 × 4096 = 4,096,000,000 bytes, not the free
        // count.
        ShadowStatFs.registerStats("/sdcard", 2000000, 1500000, 1000000);
        assertEquals(1000000L * 4096L, utils.GetStrageFreeSpaceSize("/sdcard"));
        // A path with no registered stats is expected to give 0.
        assertEquals(0, utils.GetStrageFreeSpaceSize(""));
    }

    @Test
    public void trafficIsReceivedPlusSentOfTheAppsUid() {
        UidTrafficStats.uid = unity.getApplicationInfo().uid;
        UidTrafficStats.rx = 3000;
        UidTrafficStats.tx = 500;
        // Received 3000 plus sent 500 for the app's own uid gives 3500.
        assertEquals(3500, utils.GetAppTrafficSize());
    }
}
