/*
 * Acts as the service's job registry, joining each started job's controller as a listener and
 * turning its events and status changes into status notifications. A Timer shows the recording
 * time once a second after saving starts, a data-saved notice is shown at most once per job, and a
 * finished notice appears unless the finish was requested. dataSaved and saveTimer are per-job
 * state, reset in onJobStarted and onJobReleased.
 */
package ru.ixrevia.ecgdongle.service;

import driver.EventStateMachine;
import driver.ResearchEvent;
import jobs.JobListener;

import state.ResearchState;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import dongle.research.ResearchController;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.JobRegistry;
import ru.ixrevia.ecgdongle.model.JobView;

import notifier.StatusNotifier;

public class ResearchSaveListener implements JobListener, JobRegistry {
	/**
	 * False from onJobStarted until the first data-saved notice, so the notice appears once per
	 * job.
	 */
	private boolean dataSaved;
	/**
	 * Non-null only while the recording-time counter runs.
	 */
	private Timer saveTimer;
	private final Context appContext;
    private final DongleResearchService service;

	// reports the recording time once a second
	private class SaveTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread and rereads the service job on every tick. Example: a
		 * duration of 61500 ms shows 61 seconds.
		 */
		public void run() {
			JobView job = service.getJob();
			if (job == null) return;
			Research research = job.getResearch();
			if (research == null) {
				return;
			}
			if (!job.getController().getStatus().isRecording()) {
				// not recording
				return;
			}

			int seconds = (int) (research.getDurationMillis() / 1000);

			StatusNotifier.getInstance(appContext).showRecordingTime(seconds);
		}
	}

	public ResearchSaveListener(DongleResearchService service) {
		this.appContext = service.getApplicationContext();
        this.service = service;
	}



	private void finishSaving(ResearchController job) {
		JobView jobView = job.getDongleInfo();

		if (jobView.getResearch() == null) {
			return;
		}
		if (!dataSaved) {
            StatusNotifier.getInstance(appContext).showDataSaved();

			dataSaved = true;
		}
	}

	@Override
	public void onJobStarted(JobView job) {
		job.getController().addListener(this);
        StatusNotifier.getInstance(appContext).hide();
		dataSaved = false;
	}

	@Override
    public void onJobReleased(JobView job) {
        if (job != null) {
            job.getController().removeListener(this);
        }
		// a job released before its end reached this listener stops its timer too
		if (saveTimer != null) {
			saveTimer.cancel();
			saveTimer = null;
		}
	}

	@Override
	public void onJobStatusChanged(EventStateMachine job, ResearchState oldStatus, ResearchState newStatus) {
		onStatusTransition((ResearchController)job, oldStatus, newStatus);
	}

    @Override
    public void onJobNotification(EventStateMachine job, ResearchEvent event) {
        onJobEvent((ResearchController)job, event);
    }

    public void onStatusTransition(ResearchController job, ResearchState oldStatus, ResearchState newStatus) {
        JobView jobView = job.getDongleInfo();
        // Leaving recording stops the counter, even if the job itself continues.
        if (oldStatus.isRecording() && !newStatus.isRecording()) {
			if (saveTimer != null) {
				saveTimer.cancel();
				saveTimer = null;
			}
		}

		switch (newStatus) {
			case Finished:
				// Uses the service's last connection options for the finished notice.
				if (!jobView.getController().isFinishRequested()) {
					StatusNotifier.getInstance(appContext).showResearchFinished(jobView.getResearch(), service.connection.getOptions());
				}
				break;
			default:
				break;
		}
	}

	public void onJobEvent(ResearchController job, ResearchEvent event) {
		switch(event) {
			case StartedSaving:
                StatusNotifier.getInstance(appContext).showRecordingTime(0);

				// A repeated StartedSaving does not start a second timer. The counter shows 0 at
				// once, and the first tick comes after 1000 ms.
				if (saveTimer == null) {
					saveTimer = new Timer();
					saveTimer.scheduleAtFixedRate(new SaveTimerTask(), 1000, 1000);
				}

				break;
			case DisconnectedBroadcast:
				finishSaving(job);
				break;
			case DongleStoppedScanning:
				// Only these two stop reasons lead to the data-saved notice.
				switch (job.getDongle().getStopReason()) {
					case DisconnectedWhileCommunicating:
					case BadData:
						finishSaving(job);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

}
