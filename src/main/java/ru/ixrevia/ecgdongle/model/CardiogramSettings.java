/*
 * Snapshot of cardiogram display settings with a compact JSON form that uses one-letter keys: b
 * for grid, l for labels, p for speed, c for voltage scale and r for highlight. The demo flag is
 * not serialized; callers pass it to fromJson and defaults.
 */
package ru.ixrevia.ecgdongle.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.cardiogram.CardiogramDisplaySettings;

/**
 * Настройки кардиограммы для сохранения.
 */
public class CardiogramSettings{

	public final boolean demo;
	public final boolean showGrid;
	public final boolean showLabels;
	public final int speed;
	public final float voltageScale;
	public final boolean highlight;

	public CardiogramSettings(boolean demo, boolean showGrid, boolean showLabels,
			int speed, float voltageScale,
			boolean highlight) {
		this.demo = demo;
		this.showGrid = showGrid;
		this.showLabels = showLabels;
		this.speed = speed;
		this.voltageScale = voltageScale;
		this.highlight = highlight;
	}

	public static CardiogramSettings fromJson(boolean isDemo, String src) {
		try {
			final JSONObject json = new JSONObject(src);

			// Read with optBoolean because toJson writes b only when the grid is on, so a missing
			// b means false. The other keys are required, and any missing one sends the whole
			// parse to defaults.
			boolean showGrid = json.optBoolean("b");
			boolean showLabels = json.getBoolean("l");
			int speed = json.getInt("p");
			float voltageScale = (float) json.getDouble("c");
			boolean highlight = json.getBoolean("r");

			return new CardiogramSettings(isDemo, showGrid, showLabels, speed, voltageScale, highlight);
		} catch (JSONException e) {
			Log.e("dongle", "toJsonString: ", e);
			return defaults(isDemo);
		}
	}

	public static CardiogramSettings defaults(boolean isDemo) {
		boolean showGrid = CardiogramDisplaySettings.Defaults.showGrid();
		boolean showLabels = (isDemo) || CardiogramDisplaySettings.Defaults.showLabels();
		int speed = CardiogramDisplaySettings.Defaults.speed();
		float voltageScale = CardiogramDisplaySettings.Defaults.voltageScale();
		boolean highlight = CardiogramDisplaySettings.Defaults.highlight();

		return new CardiogramSettings(isDemo, showGrid, showLabels, speed, voltageScale, highlight);
	}

	public String toJson(){
		try {
			JSONObject dest = new JSONObject();
			if(showGrid) {
				dest.put("b", showGrid);
			}
			dest.put("l", showLabels);
			dest.put("p", speed);
			dest.put("c", voltageScale);
			dest.put("r", highlight);

			return dest.toString();
		} catch (JSONException e) {
			Log.e("dongle", "toJsonString: ", e);
			// JSONObject.put rejects a NaN or infinite double, so such a voltage scale yields an
			// empty string here.
			return "";
		}
	}
}
