/*
 * Serializable description of a device signal's format and current per-channel values. BaseSignal
 * implements it, and ChannelConfig derives per-channel period, frame size, offset and scale from
 * it.
 */
package ecg.device;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import channels.ChannelLayout;

public interface Signal extends Serializable {

    double getScaledValue(int channelIndex);

    int getChannelCount();

    int getPeriod();

    int getBytesPerSample();

    boolean isSupported();

    Labeled getLabel();

    int getVersion();

    int getGroupCount();

    double[] getValues();

    int getOffset();

    double getValue(int i);

    int getRange();

    double[] getScaledValues();

    ChannelLayout getLayout();

    int getBitDepth();

    boolean hasFilter();

    JSONObject toJson() throws JSONException;

    int getFrameSize();

    int getFrequency();
}
