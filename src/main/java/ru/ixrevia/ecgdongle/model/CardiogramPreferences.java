/*
 * Holds cardiogram display settings in memory and persists them as JSON in SettingsStorage, under
 * one key for demo sources and another for real ones. setSource picks the lead source, derives the
 * demo flag from it and loads that key's settings. Each setter updates a field and calls save,
 * which writes only when the JSON differs from what is stored. resetToDefaults restores the field
 * defaults and deletes the stored entry.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import channels.ChannelFilters;
import leads.Lead;
import listener.CardiogramSettingsListener;
import preferences.SettingsStorage;
import ru.ixrevia.common.cardiogram.CardiogramDisplaySettings;

/**
 * Настройки кардиограммы.
 */
public class CardiogramPreferences implements CardiogramDisplaySettings {

	private final Context appContext;
	/**
	 * False until setSource runs, so settings saved before then go to the non-demo key.
	 */
	private boolean demo;
	private boolean showGrid = CardiogramDisplaySettings.Defaults.showGrid();
	private boolean showLabels = CardiogramDisplaySettings.Defaults.showLabels();
	private int speed = CardiogramDisplaySettings.Defaults.speed();
	private float voltageScale = CardiogramDisplaySettings.Defaults.voltageScale();
	private boolean highlight = CardiogramDisplaySettings.Defaults.highlight();

	private ChannelFilters leads;

	public CardiogramPreferences(Context context) {
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Each setter saves on its own, so one call can write storage several times; the grid, which
	 * has no setter, is saved last.
	 */
	@Override
	public void setCardiogramSettings(CardiogramDisplaySettings prefs) {
		setSpeed(prefs.getSpeed());
		setVoltageScale(prefs.getVoltageScale());
		// Assigned directly rather than through setShowLabels, so this path does not write the
		// separate settings.showLabels preference.
		showLabels = prefs.isShowLabels();
		setHighlight(prefs.isHighlight());
		showGrid = prefs.isShowGrid();
		save();
	}

	@Override
	public void setListener(CardiogramSettingsListener listener) {

	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public boolean isShowGrid() {
		return showGrid;
	}

	@Override
	public boolean isShowLabels() {
		return showLabels;
	}

	@Override
	public boolean isHighlight() {
		return highlight;
	}

	@Override
	public float getVoltageScale() {
		return voltageScale;
	}

	@Override
	public boolean[] getSelectedLeads() {
		return CardiogramDisplaySettings.Defaults.selectedLeads(getAllLeads());
	}

	@Override
	public Lead[] getAllLeads() {
		return leads == null ? Lead.DEFAULT_LEADS : leads.getLayout().getLeads();
	}

	@Override
	public void setSpeed(int speed) {
		this.speed = speed;
		save();
	}

	@Override
	public void setVoltageScale(float voltageScale) {
		this.voltageScale = voltageScale;
		save();
	}

	@Override
	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
		if (!demo) {
			PreferenceManager.getDefaultSharedPreferences(appContext).edit().putBoolean("settings.showLabels", showLabels).apply();
		}
		save();
	}

	@Override
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
		save();
	}

	public void load() {
		SharedPreferences prefs = SettingsStorage.get(appContext);
		// A missing key or text that does not parse makes fromJson fall back to
		// CardiogramSettings.defaults, where demo mode forces labels on.
		String src = prefs.getString(demo ? "settings.cardiogram.demo" : "settings.cardiogram", "");
		CardiogramSettings data = CardiogramSettings.fromJson(demo, src);

		this.showGrid = data.showGrid;
		this.showLabels = data.showLabels;
		this.speed = data.speed;
		this.voltageScale = data.voltageScale;
		this.highlight = data.highlight;
	}

	public void resetToDefaults() {
		this.showGrid = CardiogramDisplaySettings.Defaults.showGrid();
		this.showLabels = CardiogramDisplaySettings.Defaults.showLabels();
		this.speed = CardiogramDisplaySettings.Defaults.speed();
		this.voltageScale = CardiogramDisplaySettings.Defaults.voltageScale();
		this.highlight = CardiogramDisplaySettings.Defaults.highlight();

		// The assignment inside the condition sets showLabels to demo, replacing the default set
		// above, and the same value then chooses the key.
		String key = (showLabels = demo) ? "settings.cardiogram.demo" : "settings.cardiogram";
		SharedPreferences prefs = SettingsStorage.get(appContext);

		// Only the stored entry is removed; the reset fields are not written back, so a later load
		// returns the defaults built by CardiogramSettings.
		prefs.edit().remove(key).apply();
	}

	public void save() {
		String key = demo ? "settings.cardiogram.demo" : "settings.cardiogram";
		CardiogramSettings data = new CardiogramSettings(demo, showGrid, showLabels, speed, voltageScale, highlight);

		SharedPreferences prefs = SettingsStorage.get(appContext);
		// Comparing with the stored text skips a write when nothing changed, which matters because
		// setCardiogramSettings calls save several times in a row.
		String old = prefs.getString(key, null);
		if (!data.toJson().equals(old)) {
			prefs.edit().putString(key, data.toJson()).apply();
		}
	}

	public void setSource(ChannelFilters filters) {
		// Compared by identity: passing the same instance again keeps the current fields without
		// reloading.
		if (leads == filters) {
			return;
		}
		this.leads = filters;
		demo = filters.isDemo();
		load();
	}
}
