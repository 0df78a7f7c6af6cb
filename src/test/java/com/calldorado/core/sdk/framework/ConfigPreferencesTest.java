/*
 * Robolectric tests of ConfigPreferences against the application's own preferences file. They
 * write each kind of setting, read it back and check that clearAll empties the file and restores
 * every getter's default. Further cases cover a null context, the rounding of the install time by
 * SdkConfig's floor and the fallback to the caller's default for empty or malformed stored lists.
 * SdkConfig is one instance per process, so setUp puts its floor back before each test.
 */
package com.calldorado.core.sdk.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies an application and its SharedPreferences, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigPreferencesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The rounding test changes this shared floor, and without the reset other tests would
        // read a rounded install time.
        SdkConfig.getInstance().installTimeFloor = 0;
    }

    @Test
    public void settingsAreStoredReadBackAndCleared() {
        ConfigPreferences.setPassiveTestCounter(app, 7);
        ConfigPreferences.setLastExportTime(app, 1000L);
        ConfigPreferences.setPendingExport(app, true);
        ConfigPreferences.setErrorCountInPeriod(app, 3);
        ConfigPreferences.setKillSwitchActivated(app, true);
        ConfigPreferences.setDbFailure(app, true);
        ConfigPreferences.setLocationThroughputTestCounter(app, 4);
        ConfigPreferences.setSdkState(app, "RUNNING");
        ConfigPreferences.setArchivingInProgress(app, true);
        ConfigPreferences.setStringListPref(app, "hosts", new ArrayList<String>(Arrays.asList("a", "b")));
        ArrayList<Double[]> boxes = new ArrayList<Double[]>();
        boxes.add(new Double[]{50.0, 10.0, 60.0, 15.5});
        ConfigPreferences.setDoubleArrayListPref(app, "filter", boxes);
        // The time is taken before the write, so the stored install time has to fall between this
        // value and the time read after it.
        long before = System.currentTimeMillis();
        ConfigPreferences.setSdkInstallTime(app);

        assertEquals(7, ConfigPreferences.getPassiveTestCounter(app));
        assertEquals(1000L, ConfigPreferences.getLastExportTime(app));
        assertTrue(ConfigPreferences.isPendingExport(app));
        assertEquals(3, ConfigPreferences.getErrorCountInPeriod(app));
        assertTrue(ConfigPreferences.isKillSwitchActivated(app));
        assertTrue(ConfigPreferences.isDbFailure(app));
        assertEquals(4, ConfigPreferences.getLocationThroughputTestCounter(app));
        assertEquals("RUNNING", ConfigPreferences.getSdkState(app));
        assertTrue(ConfigPreferences.isArchivingInProgress(app));
        assertEquals(Arrays.asList("a", "b"), ConfigPreferences.getStringListPref(app, "hosts", null));
        // The box's four doubles pass through storage and come back unchanged.
        assertArrayEquals(boxes.get(0), ConfigPreferences.getDoubleArrayListPref(app, "filter", null).get(0));
        long installTime = ConfigPreferences.getSdkInstallTime(app);
        assertTrue(installTime >= before && installTime <= System.currentTimeMillis());

        ConfigPreferences.clearAll(app);
        // TUConfigurationV2 is the file the class writes, and after clearAll it holds no keys at
        // all.
        assertTrue(app.getSharedPreferences("TUConfigurationV2", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, ConfigPreferences.getPassiveTestCounter(app));
        assertEquals("NOT_STARTED", ConfigPreferences.getSdkState(app));
        // Missing keys read as ErrorLimits markers: the invalid marker for the resettable id and
        // the unset marker for the install time.
        assertEquals("-16384", ConfigPreferences.getResettableId(app));
        assertEquals(-32768L, ConfigPreferences.getSdkInstallTime(app));
    }

    @Test
    public void nullContextGivesDefaultsAndFalse() {
        // With no context, a setter returns false and a getter returns the default it was given.
        assertFalse(ConfigPreferences.setLongPref(null, "k", 1L));
        assertEquals(5L, ConfigPreferences.getLongPref(null, "k", 5L));
        assertEquals("NOT_STARTED", ConfigPreferences.getSdkState(null));
    }

    @Test
    public void installTimeIsRoundedDownToTheFloorOrUnknown() {
        SdkConfig.getInstance().installTimeFloor = 3600000;
        InstallTimeStore.setInstallTime(app, 7250000L);
        // The floor is one hour, so 7250000 rounds down to 2 × 3600000 = 7200000.
        assertEquals(7200000L, ConfigPreferences.getSdkInstallTime(app));
        SdkConfig.getInstance().installTimeFloor = 1000;
        InstallTimeStore.setInstallTime(app, 999L);
        // 999 rounds down to 0 with a floor of 1000, and the install time then reads as the unset
        // marker.
        assertEquals(-32768L, ConfigPreferences.getSdkInstallTime(app));
    }

    @Test
    public void emptyOrMalformedStoredListsGiveTheDefault() {
        ArrayList<Double[]> defaultBoxes = new ArrayList<Double[]>();
        ConfigPreferences.setDoubleArrayListPref(app, "filter", new ArrayList<Double[]>());
        // assertSame shows that the caller's own default object comes back when the stored list is
        // empty.
        assertSame(defaultBoxes, ConfigPreferences.getDoubleArrayListPref(app, "filter", defaultBoxes));
        ConfigPreferences.setStringPref(app, "filter", "not json");
        assertSame(defaultBoxes, ConfigPreferences.getDoubleArrayListPref(app, "filter", defaultBoxes));
        ArrayList<String> defaultHosts = new ArrayList<String>(Arrays.asList("x"));
        // "{}" is valid JSON but an object rather than an array, so the string list also falls
        // back to the default.
        ConfigPreferences.setStringPref(app, "hosts", "{}");
        assertSame(defaultHosts, ConfigPreferences.getStringListPref(app, "hosts", defaultHosts));
    }

    @Test
    public void errorCountDefaultsToErrorLimits() {
        assertEquals(ErrorLimits.getDefaultErrorCount(), ConfigPreferences.getErrorCountInPeriod(app));
    }
}
