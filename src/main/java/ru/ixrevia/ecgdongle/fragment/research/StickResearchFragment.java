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

import client.ConnectionRequest;
import info.PageText;
import link.ResearchOptions;
import logging.Logger;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageHost;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.service.ResearchServiceBinder;

/**
 * The research page: while shown, it is bound to the research service and has it record from the
 * page's device.
 */
public class StickResearchFragment extends Fragment implements PageHost {
    private ResearchServiceBinder binder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (ResearchServiceBinder) service;
            binder.register();
            Page page = requireArguments().getParcelable("ecg.page");
            try {
                binder.attachDevice(new ConnectionRequest(page.startScanningConfig, new ResearchOptions(0)));
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    public static StickResearchFragment newInstance(Page page, List navigationQueue) {
        return PageText.forPage(new StickResearchFragment(), page);
    }

    public ResearchServiceBinder getBinder() {
        return binder;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.StickResearchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PageText.create(inflater, R.string.page_research);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = requireContext();
        context.bindService(new Intent(context, DongleResearchService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        if (binder != null) {
            binder.unregister();
            binder = null;
        }
        requireContext().unbindService(connection);
        super.onStop();
    }
}
