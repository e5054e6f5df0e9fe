/*
 * Checks CardiogramPreferences and CardiogramSettings. The source passed to setSource picks one of
 * two JSON entries in SettingsStorage, "settings.cardiogram" for a live source and
 * "settings.cardiogram.demo" for a demo one, so changes made for one are expected not to show in
 * the other. Setters write only when a value changes, and fromJson falls back to defaults on empty
 * or incomplete input.
 */
package ru.ixrevia.ecgdongle.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import channels.ChannelFilters;
import device.settings.DeviceSettings;
import device.settings.SettingsV2;
import ecg.device.DeviceInfo;
import ecg.device.DeviceType;
import leads.Lead;
import preferences.SettingsStorage;

@RunWith(RobolectricTestRunner.class)
public class CardiogramPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SettingsStorage.get(context);

    /**
     * A ChannelFilters over a UsbV2 device with the given channel count; the demo flag decides
     * which settings entry is used.
     */
    private static ChannelFilters source(boolean demo, int channels) {
        DeviceInfo info = new DeviceInfo(new UUID(1, 1), 0, 0, 0, channels, DeviceType.UsbV2);
        return new ChannelFilters(new DeviceSettings(new SettingsV2(info, 100, false), info), demo);
    }

    @Test
    public void keepsLiveAndDemoSettingsApart() {
        CardiogramPreferences live = new CardiogramPreferences(context);
        live.setSource(source(false, 3));
        live.setSpeed(50);
        live.setVoltageScale(20f);

        CardiogramPreferences demo = new CardiogramPreferences(context);
        demo.setSource(source(true, 2));
        // Demo starts from its own defaults, speed 25 with labels on, untouched by the live
        // changes above.
        assertEquals(25, demo.getSpeed());
        assertTrue("labels are on in demo", demo.isShowLabels());
        demo.setSpeed(10);

        // A fresh instance reads the live values written by the first one back from storage.
        CardiogramPreferences again = new CardiogramPreferences(context);
        again.setSource(source(false, 3));
        assertEquals(50, again.getSpeed());
        assertEquals(20f, again.getVoltageScale(), 0);
        assertEquals(Lead.V1, again.getAllLeads()[2]);
        assertEquals(7, again.getSelectedLeads().length);

        // Resetting the live source removes only its own entry; the demo entry stays.
        again.resetToDefaults();
        assertNull(prefs.getString("settings.cardiogram", null));
        assertTrue(prefs.contains("settings.cardiogram.demo"));
    }

    @Test
    public void keepsTheGridSetting() {
        // commit writes synchronously, so the entry is in place before it is read below.
        prefs.edit().putString("settings.cardiogram.demo", "{\"l\":true,\"p\":25,\"c\":10,\"r\":false}").commit();
        CardiogramPreferences demo = new CardiogramPreferences(context);
        demo.setSource(source(true, 2));
        assertFalse("stored with the grid off", demo.isShowGrid());
    }

    @Test
    public void savesOnlyWhenChanged() {
        CardiogramPreferences preferences = new CardiogramPreferences(context);
        preferences.setSource(source(false, 2));
        preferences.setSpeed(25);
        int[] writes = {0};
        // Registered after the setup writes, so only the calls below are counted.
        prefs.registerOnSharedPreferenceChangeListener((p, key) -> writes[0]++);
        preferences.setSpeed(25);
        preferences.setHighlight(false);
        // Setting a value equal to the current one writes nothing.
        assertEquals(0, writes[0]);
        preferences.setHighlight(true);
        assertEquals(1, writes[0]);
    }

    @Test
    public void readsBadOrMissingSettingsAsDefaults() {
        assertEquals(CardiogramSettings.defaults(false).toJson(), CardiogramSettings.fromJson(false, "").toJson());
        // A JSON object missing keys is not merged with defaults; the whole result equals the
        // defaults.
        assertEquals(CardiogramSettings.defaults(true).toJson(), CardiogramSettings.fromJson(true, "{\"p\":50}").toJson());
        CardiogramSettings read = CardiogramSettings.fromJson(false, "{\"l\":true,\"p\":50,\"c\":5,\"r\":true}");
        assertFalse(read.showGrid);
        assertEquals(50, read.speed);
        // Writing and reading again gives the same JSON.
        assertEquals(read.toJson(), CardiogramSettings.fromJson(false, read.toJson()).toJson());
    }
}
