/*
 * Defines the settings a cardiogram view reads and changes. It also takes a listener for changes
 * and can take values from another settings object. Defaults gives the starting values: grid on,
 * labels and highlighting off, speed 25 and voltage scale 10.
 */
package ru.ixrevia.common.cardiogram;

import java.util.Arrays;

import leads.Lead;
import listener.CardiogramSettingsListener;

/**
 * How a cardiogram is drawn: paper speed (mm/s), voltage scale (mm/mV), grid, labels,
 * highlighting and the leads shown.
 */
public interface CardiogramDisplaySettings {
    void setCardiogramSettings(CardiogramDisplaySettings settings);

    void setListener(CardiogramSettingsListener listener);

    int getSpeed();

    boolean isShowGrid();

    boolean isShowLabels();

    boolean isHighlight();

    float getVoltageScale();

    boolean[] getSelectedLeads();

    Lead[] getAllLeads();

    void setSpeed(int speed);

    void setVoltageScale(float voltageScale);

    void setShowLabels(boolean showLabels);

    void setHighlight(boolean highlight);

    final class Defaults {
        private Defaults() {
        }

        public static boolean showGrid() {
            return true;
        }

        public static boolean showLabels() {
            return false;
        }

        public static int speed() {
            return 25;
        }

        public static float voltageScale() {
            return 10f;
        }

        public static boolean highlight() {
            return false;
        }

        /**
         * Every lead is shown.
         */
        public static boolean[] selectedLeads(Lead[] leads) {
            // Gives one entry per lead passed in, all true. Twelve leads give twelve true values,
            // and an empty array gives an empty result.
            boolean[] selected = new boolean[leads.length];
            Arrays.fill(selected, true);
            return selected;
        }
    }
}
