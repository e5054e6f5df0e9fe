/*
 * Base of a research model. Subclasses give its type, load its configuration and build its
 * cardiogram data, while this class holds the state they share. The id is set once and also names
 * the research's folder. The copy constructor carries every field over. The cardiogram file list
 * goes into a new list, but the file objects themselves are shared.
 */
package ru.ixrevia.common.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import channels.ChannelFilters;
import ecg.location.GeoPosition;

/**
 * A research: an ECG recording kept in a folder of its own, with its configuration (config.js)
 * and cardiogram files, where it was made, whether it was completed and how long it ran.
 */
public abstract class Research {
    protected final int id;
    protected final int researchType;
    protected ChannelFilters researchConfig;
    protected GeoPosition location;
    protected final List<CardiogramFile> cardiogramFiles = new ArrayList<>();
    protected boolean completed;
    protected long durationMillis;

    protected Research(int configId, int researchType) {
        this.id = configId;
        this.researchType = researchType;
    }

    protected Research(UserProfile userProfile, int researchType) {
        // The id is the current time in whole seconds: 5999 ms gives 5. Two researches made within
        // the same second therefore get the same id and the same folder.
        this((int) (System.currentTimeMillis() / 1000), researchType);
    }

    protected Research(Research research) {
        this(research.id, research.researchType);
        researchConfig = research.researchConfig;
        location = research.location;
        cardiogramFiles.addAll(research.cardiogramFiles);
        completed = research.completed;
        durationMillis = research.durationMillis;
    }

    public abstract int getResearchType();

    public abstract ChannelFilters loadConfig(Context context) throws JSONException;

    public abstract CardiogramData createCardiogramData();

    public int getId() {
        return id;
    }

    public String getFolderPath(Context context) {
        // For id 42 the folder is research/42 under the app's private files directory.
        return new File(new File(context.getFilesDir(), "research"), String.valueOf(id)).getPath();
    }

    public List<CardiogramFile> getCardiogramFiles() {
        // The list itself is returned, so files added or removed by callers change the research
        // directly.
        return cardiogramFiles;
    }

    public GeoPosition getLocation() {
        return location;
    }

    public void setLocation(GeoPosition location) {
        this.location = location;
    }

    public ChannelFilters getChannelFilters() {
        return researchConfig;
    }

    public void setChannelFilters(ChannelFilters channelFilters) {
        this.researchConfig = channelFilters;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }
}
