/*
 * A DongleHandle whose protocol runs against a device with no hardware, built from the context and
 * that device.
 */
package ru.ixrevia.transport.demo;

import android.content.Context;

import dongle.DongleHandle;
import protocol.DongleProtocol;

/**
 * The in-process connection to a device with no hardware: its driver runs the device's own session.
 */
public class FakeDeviceConnection extends DongleHandle {
    public FakeDeviceConnection(Context context, IFakeDevice device) {
        super(new DongleProtocol(context, device, null));
    }
}
