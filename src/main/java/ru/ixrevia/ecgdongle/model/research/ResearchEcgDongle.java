/*
 * Represents a type-2 research for the dongle. It loads channel filter settings from a config.js
 * JSON file in the research folder and builds cardiogram data from the header of the first
 * cardiogram file. loadConfig stores the parsed filters in researchConfig as well as returning
 * them.
 */
package ru.ixrevia.ecgdongle.model.research;

import channels.ChannelFilters;

import logging.Logger;

import record.RecordData;
import record.RecordFile;
import record.RecordHeader;

import android.content.Context;

import parsing.ConfigParsers;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.CardiogramData;
import ru.ixrevia.common.model.CardiogramFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

import decoding.SampleDecoder;

import util.FileUtils;

public class ResearchEcgDongle extends Research {

    public ResearchEcgDongle(int configId) {
        super(configId, 2);
    }

    public ResearchEcgDongle(UserProfile userProfile) {
        super(userProfile, 2);
    }

    public ResearchEcgDongle(Research research) {
        super(research);
    }

    @Override
    public int getResearchType() {
        return 2;
    }

    @Override
    public ChannelFilters loadConfig(Context context) throws JSONException {
        File fileFolder = new File(getFolderPath(context));
        File fileConfig = new File(fileFolder, "config.js");
        String jsonContent = FileUtils.readText(fileConfig);
        // When readText gives null, the method returns null and leaves researchConfig as it was.
        if (jsonContent == null) return null;
        researchConfig = ConfigParsers.DEFAULT.getFiltersParser().parse(new JSONObject(jsonContent));

        return researchConfig;
    }

    @Override
    public CardiogramData createCardiogramData() {
        int fileCount = getCardiogramFiles().size();

        // Only the first cardiogram file is read, so an empty file list makes get(0) throw
        // IndexOutOfBoundsException.
        CardiogramFile cardiogramFile = getCardiogramFiles().get(0);
        RecordFile file23 = new RecordFile(cardiogramFile);

        RecordHeader header = file23.readHeader();
        // A missing header is logged with the path and two existence checks, and the method
        // returns null instead of throwing.
        if(header == null) {
            final String msg = String.format("research has null header. file: %s, fileExists: %b: %b", file23.getFilePath(), file23.fileExists(), new File(file23.getFilePath()).exists());
            Logger.logException(new Exception(msg));
            return null;
        }
        switch (header.deviceType) {
            case Joined:
                return new RecordData(this, new SampleDecoder(header.decoderConfig));
            // Every device type other than Joined is rejected.
            default:
                throw new UnsupportedOperationException();
        }

    }

}
