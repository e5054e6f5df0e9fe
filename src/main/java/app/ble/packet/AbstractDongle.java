/*
 * Base session for an ECG dongle reached through a DongleTransport. It keeps the device mode,
 * running flag, filter set and device info, and leaves reply parsing and the research run to
 * subclasses. startResearch calls synchronize and then runResearch. readReply reads a block, hands
 * it to parseReply, tracks the mode the reply reports and writes the block back to the transport.
 */
package app.ble.packet;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

import dongle.output.DongleResult;
import dongle.protocol.FilterSet;
import link.ConfirmCallback;
import link.ConnectionParams;
import link.ResearchOptions;
import device.protocol.DeviceMode;
import device.protocol.Reply;
import device.settings.DeviceSettings;
import ecg.device.DeviceInfo;
import ecg.device.DeviceLink;
import ecg.device.DeviceSession;
import ecg.device.Signal;
import ru.ixrevia.ecgdongle.model.usb.exception.UsbRequestFailedException;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterInfo;

public abstract class AbstractDongle implements DeviceSession {
	protected DeviceMode mode = new DeviceMode();
	protected final DongleTransport transport;
	protected final FilterSet filterSet;
	protected DeviceInfo deviceInfo;
	protected boolean running = false;
	/**
	 * Counts null replies over every call to readReply and is not reset here; when it reaches
	 * maxErrors (5), a WeirdReplyException is thrown unless Reply.LENIENT is set.
	 */
	protected int errorCount = 0;
	protected int maxErrors = 5;

	private final Context context;

	public AbstractDongle( final Context context, final DongleTransport transport, final ConnectionParams params, final ConfirmCallback callback ) {
		this.context = context;
		this.transport = transport;
		filterSet = new FilterSet( true, transport.getDongle() );
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public boolean isOpen() {
		// A null mode reads as not open, not as an error.
		return mode != null && mode.isRunning();
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	protected DongleResult newResearch( final Signal signal, final DeviceInfo deviceInfo, final DeviceLink link, final FilterInfo info ) {
		final DeviceSettings settings = new DeviceSettings( signal, deviceInfo );
		return new DongleResult( settings, link, info );
	}

	@Override
	public FilterSet getProtocol() {
		return filterSet;
	}

	@Override
	public IDevice getDevice() {
		return transport.getDongle();
	}

	@Override
	public boolean isBusy() {
		return true;
	}

	@Override
	public void reset() {
		transport.reset();
		// After a reset, the started flag mirrors whether the transport is still locked.
		running = transport.isLocked();
	}

	@Override
	public boolean isStarted() {
		return running;
	}

	@Override
	public DongleResult startResearch( final ResearchOptions configuration ) throws UsbRequestFailedException, WeirdReplyException {
		Log.d( "Ble4Dongle", "starting research, crutches = " );
		// The device is brought to a known, stopped state before the subclass starts a run.
		synchronize();
		return runResearch();
	}

	@Override
	public void close() {
		transport.stop();
	}

	@Override
	public void release() {
		transport.close();
	}

	protected abstract Reply parseReply( ByteBuffer buffer ) throws WeirdReplyException;

	protected abstract DongleResult runResearch() throws UsbRequestFailedException, WeirdReplyException;

	public Reply readReply( final boolean caching ) throws WeirdReplyException {
		final ByteBuffer buffer = transport.readBlock( caching );
		// An empty read returns null before parsing, so it is neither written back nor counted as
		// an error.
		if ( buffer == null || buffer.position() == 0 ) {
			return null;
		}
		final Reply reply = parseReply( buffer );
		if ( reply != null && reply.getDeviceMode() != null ) {
			// Identity check: the shared EMPTY instance is replaced rather than updated in
			// place.
			if ( null == mode || mode == DeviceMode.EMPTY ) {
				mode = new DeviceMode( reply.getDeviceMode().getCode() );
			}
			else {
				mode.update( reply.getDeviceMode().getCode() );
			}
		}
		// The block goes back to the transport whether or not the parser produced a reply.
		transport.write( buffer );
		// Because of short-circuiting, errorCount grows only for null replies in strict mode.
		if ( reply == null && !Reply.LENIENT && ++errorCount >= maxErrors ) {
			throw new WeirdReplyException( "parser returned null reply - possible bad data, repeated: " + errorCount, buffer );
		}
		return reply;
	}
}
