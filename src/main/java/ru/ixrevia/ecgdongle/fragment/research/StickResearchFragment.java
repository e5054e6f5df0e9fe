/*
 * Binds to DongleResearchService from onStart to onStop and drives a research job through the
 * binder. Once connected, it sets the job listener and device callback, registers, and asks for
 * the page's device with the page's startScanningConfig. Each job handed over is subscribed to and
 * told AttachedToView. The two buttons post StartedSaving or finish the job. When the job reaches
 * Finished or Terminated, the router moves on. onStop undoes this setup.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.App;
import client.ConnectionRequest;
import driver.EventStateMachine;
import driver.ResearchEvent;
import info.PageText;
import jobs.JobListener;
import link.ResearchOptions;
import logging.Logger;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.ResearchJob;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageHost;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.service.ResearchServiceBinder;
import state.ResearchState;

/**
 * The research page: while shown, it is bound to the research service and has it record from the
 * page's device. The user records the research and stops it; when the research ends, the page
 * moves on: to its results when it was saved, else where the router says.
 */
public class StickResearchFragment extends Fragment implements PageHost, JobListener {
    /**
     * Set on connection and cleared in onStop or when the service drops; while it is null, job
     * deliveries are ignored.
     */
    private ResearchServiceBinder binder;
    /**
     * The single job this page listens to, switched in onJobChanged.
     */
    private ResearchJob job;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (ResearchServiceBinder) service;
            binder.setListener(StickResearchFragment.this::onJobChanged);
            // Any device the service reports makes the router navigate from this page; onStop
            // clears this callback before unbinding.
            binder.setCallback(device -> App.flavorConfig.getRouter().navigate(StickResearchFragment.this));
            binder.register();
            try {
                // A failure to attach is only logged; the listener and callback set above stay in
                // place.
                binder.attachDevice(new ConnectionRequest(getPage().startScanningConfig, new ResearchOptions(0)));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process goes away; onStop then skips the
            // binder cleanup because binder is already null.
            binder = null;
        }
    };

    public static StickResearchFragment newInstance(Page page, List navigationQueue) {
        return PageText.forPage(new StickResearchFragment(), page);
    }

    public ResearchServiceBinder getBinder() {
        return binder;
    }

    private Page getPage() {
        // Reads the Page stored in the arguments under ecg.page; requireArguments throws if the
        // fragment was made without arguments.
        return requireArguments().getParcelable("ecg.page");
    }

    private void onJobChanged(ResearchJob job) {
        // a delivery posted before the page stopped
        if (binder == null)
            return;
        // A different job moves the listener from the old job to the new one. The same job is not
        // subscribed again, so this page never listens to a job twice.
        if (this.job != job) {
            if (this.job != null)
                this.job.getController().removeListener(this);
            this.job = job;
            job.getController().addListener(this);
        }
        // Sent on every delivery, even for the same job, so the job is told each time this view
        // attaches.
        job.getController().postEvent(ResearchEvent.AttachedToView);
    }

    @Override
    public void onJobStatusChanged(EventStateMachine controller, ResearchState oldStatus, ResearchState newStatus) {
        // Only the two end states move the page on; every other change is ignored.
        if (newStatus != ResearchState.Finished && newStatus != ResearchState.Terminated)
            return;
        Research research = job.getResearch();
        if (research != null)
            App.flavorConfig.getRouter().showResearch(research, getPage().startScanningConfig);
        else
            App.flavorConfig.getRouter().navigate(this);
    }

    @Override
    public void onJobNotification(EventStateMachine controller, ResearchEvent event) {
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.StickResearchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PageText.withButtons(inflater, R.string.page_research, new int[]{R.string.button_record, R.string.button_stop},
                v -> {
                    // Before a job is handed over, or after onStop has cleared it, the buttons do
                    // nothing.
                    if (job != null) job.getController().postEvent(ResearchEvent.StartedSaving);
                },
                v -> {
                    if (job != null) job.getController().finish(true);
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        App.flavorConfig.getRouter().setPageHost(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = requireContext();
        // BIND_AUTO_CREATE starts the service when it is not running. The binding lasts until
        // onStop, so the page drives a job only while it is visible.
        context.bindService(new Intent(context, DongleResearchService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // The listener is removed before ResearchFragmentStopped is posted, so this page cannot
        // react to a state change that the event causes.
        if (job != null) {
            job.getController().removeListener(this);
            job.getController().postEvent(ResearchEvent.ResearchFragmentStopped);
            job = null;
        }
        if (binder != null) {
            // Clearing binder here makes onJobChanged drop any job still delivered after the page
            // stopped.
            binder.setCallback(null);
            binder.unregister();
            binder = null;
        }
        requireContext().unbindService(connection);
        super.onStop();
    }
}
