/*
 * Drives one research over a device session through its ResearchController and reacts to the
 * controller's events. start sets the session running and moves to Initialising. A StartedSaving
 * event creates the Research and opens its record file. Each delivered packet is then appended to
 * that file, and the duration is updated. When the status turns to a stopping state, store closes
 * the file, writes config.js, marks the research completed and adds it to the database. A research
 * that never opened a record file is not written anywhere. deliver, startSaving, closeRecord and
 * store all synchronize on the job, so a packet never meets a half-opened or half-closed file.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import client.ConnectionRequest;
import dongle.research.ResearchController;
import driver.DataListener;
import driver.EventStateMachine;
import driver.ResearchEvent;
import ecg.device.ConfigurableHandle;
import ecg.device.DeviceLink;
import ecg.location.LocationStore;
import jobs.JobListener;
import logging.Logger;
import record.RecordFile;
import record.RecordHeader;
import ru.ixrevia.common.db2.Database;
import ru.ixrevia.common.model.CardiogramFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.transport.demo.IFakeDevice;
import state.ResearchState;

/**
 * A research run by the service on one device connection. While it is saved, its data packets go
 * to the research's record file; when the saving ends, the research's configuration is written
 * beside it and the research is stored in the database. A research that ends is stored, saved or
 * not.
 */
public class ResearchJob implements JobView, DataListener, JobListener {
    private final Context context;
    private final ConfigurableHandle session;
    private final ConnectionRequest scanRequest;
    private final ResearchController controller;
    /**
     * Volatile because getResearch is read from other threads. It stays null until saving starts.
     */
    private volatile Research research;
    /**
     * Non-null only between a successful startSaving and closeRecord. deliver and store check it
     * to decide whether there is anything to do.
     */
    private OutputStream record;

    public ResearchJob(Context context, ConfigurableHandle session, ConnectionRequest scanRequest) {
        this.context = context.getApplicationContext();
        this.session = session;
        this.scanRequest = scanRequest;
        this.controller = new ResearchController(this, this, session);
        // Without this registration, the status and event callbacks below would never reach the
        // job.
        controller.addListener(this);
    }

    public void start() {
        session.setRunning(true);
        controller.setStartTime(System.currentTimeMillis());
        controller.setStatus(ResearchState.Initialising);
    }

    @Override
    public ResearchController getController() {
        return controller;
    }

    @Override
    public Research getResearch() {
        return research;
    }

    public ConnectionRequest getScanRequest() {
        return scanRequest;
    }

    public ConfigurableHandle getSession() {
        return session;
    }

    public boolean isDemo() {
        return scanRequest.getDevice() instanceof IFakeDevice;
    }

    /**
     * False from the moment the status enters Finishing or Terminating, not only after the final
     * state.
     */
    public boolean isActive() {
        return !controller.getStatus().isStopping() && controller.getStatus() != ResearchState.Finished
                && controller.getStatus() != ResearchState.Terminated;
    }

    public void terminate() {
        controller.requestTerminate();
    }

    /**
     * Ends the research at once, without saving it.
     */
    public void destroy() {
        // The listener is removed before termination is requested, so the coming stopping status
        // does not trigger store. The file is only closed, with no config and no database entry.
        controller.removeListener(this);
        session.setRunning(false);
        controller.requestTerminate();
        closeRecord();
    }

    /**
     * Samples are written frame by frame: for each sample index, one little-endian 16-bit value
     * per channel. Example: 2 channels of 3 samples make 12 bytes, ordered ch0[0], ch1[0], ch0[1],
     * ch1[1], ch0[2], ch1[2]. Every channel is taken to be as long as channel 0. The cast keeps
     * only the low 16 bits of each int.
     */
    @Override
    public synchronized void deliver(DeviceLink packet) {
        if (record == null)
            return;
        int[][] channels = packet.getRawData();
        ByteBuffer samples = ByteBuffer.allocate(channels.length * channels[0].length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < channels[0].length; i++) {
            for (int[] channel : channels)
                samples.putShort((short) channel[i]);
        }
        try {
            record.write(samples.array());
        } catch (IOException e) {
            Logger.logException(e);
        }
        // The start time was reset when saving began, so this is the length of the saved part, not
        // of the whole session.
        research.setDurationMillis(System.currentTimeMillis() - controller.getStartTime());
    }

    @Override
    public void onJobNotification(EventStateMachine job, ResearchEvent event) {
        // The null check lets only the first StartedSaving create a research and a file, so a
        // repeated event does not replace them.
        if (event == ResearchEvent.StartedSaving && research == null)
            startSaving();
    }

    @Override
    public void onJobStatusChanged(EventStateMachine job, ResearchState oldStatus, ResearchState newStatus) {
        // Storing happens on entering Finishing or Terminating, before the final state.
        // ResearchStored is posted even when store found no open record.
        if (newStatus.isStopping()) {
            store();
            controller.postEvent(ResearchEvent.ResearchStored);
        }
        if (newStatus == ResearchState.Finished || newStatus == ResearchState.Terminated)
            session.setRunning(false);
    }

    private synchronized void startSaving() {
        // The id is the current time in whole seconds, cast to int.
        research = new ResearchEcgDongle((int) (System.currentTimeMillis() / 1000));
        research.setChannelFilters(controller.getScanState());
        research.setLocation(LocationStore.getState(context).getLastLocation());
        controller.setResearch(research);
        controller.setStartTime(System.currentTimeMillis());
        CardiogramFile file = new CardiogramFile(new File(research.getFolderPath(context), "0.ecg").getPath());
        research.getCardiogramFiles().add(file);
        try {
            // The record header records the channel count. If creating the file fails, record
            // stays null, so later packets are dropped and store does nothing.
            JSONObject decoder = new JSONObject().put("channels", research.getChannelFilters().channels.length);
            record = new RecordFile(file).create(new RecordHeader(RecordHeader.DeviceType.Joined, decoder));
        } catch (IOException | JSONException e) {
            Logger.logException(e);
        }
    }

    private synchronized void closeRecord() {
        if (record == null)
            return;
        try {
            record.close();
        } catch (IOException e) {
            Logger.logException(e);
        }
        // Clearing the field makes closing idempotent and stops deliver from writing to a closed
        // stream.
        record = null;
    }

    private synchronized void store() {
        if (record == null)
            return;
        // The data file is closed before the config is written. A failed config write is only
        // logged, and the research is still marked completed and added to the database.
        closeRecord();
        try {
            Files.write(new File(research.getFolderPath(context), "config.js").toPath(),
                    research.getChannelFilters().toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.logException(e);
        }
        research.setCompleted(true);
        Database.getInstance().records().add(research.getId(), System.currentTimeMillis());
    }
}
