package app.ble.packet;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import app.ble.log.TransportLogger;
import dongle.util.HexFormat;
import ru.ixrevia.bletransport.Ble4EcgDongle;

/**
 * GATT callback for one dongle link. It enables notifications on the tx characteristic and feeds
 * notified bytes to the PacketReader. It writes outgoing bytes to the rx characteristic in chunks,
 * with one GATT write in flight at a time.
 */
public class DongleConnection extends BluetoothGattCallback
{
	private BluetoothGattCharacteristic rxCharacteristic;
	private BluetoothGattCharacteristic txCharacteristic;
	/**
	 * The head is the descriptor whose write is in progress. onDescriptorWrite removes it and then
	 * starts the next one, so at most one descriptor write is outstanding.
	 */
	private final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

	private static final UUID serviceUuid = UUID.fromString( "49535343-fe7d-4ae5-8fa9-9fafd205e455" ); //$NON-NLS-1$
	private static final UUID txUuid = UUID.fromString( "49535343-1e4d-4bd9-ba61-23c647249616" ); //$NON-NLS-1$
	private static final UUID rxUuid = UUID.fromString( "49535343-8841-43f4-a8d4-ecbe34729bb3" ); //$NON-NLS-1$
	/**
	 * Standard Client Characteristic Configuration descriptor. setCharacteristicNotification only
	 * enables delivery locally, so ENABLE_NOTIFICATION_VALUE must also be written here for the
	 * peer to send.
	 */
	private static final UUID cccdUuid = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" ); //$NON-NLS-1$
	private BluetoothGatt gatt;

	private final Signal connectWaiter = new Signal();
	/**
	 * The head is the chunk currently being written. It is removed only in onCharacteristicWrite,
	 * after its write completes.
	 */
	private Queue<byte[]> writeQueue = new LinkedList<>();
	/**
	 * Whether the head chunk's write is in flight, so that its completion callback continues the
	 * chain. A chunk the stack refused, or queued while unconnected, waits for the next write.
	 */
	private boolean writing;
	private final PacketReader packetReader;
	private final Ble4EcgDongle dongle;
	private final Context context;

	final TransportLogger trafficLog;
	/**
	 * Remaining automatic gatt.connect() attempts after a non-success status in
	 * onConnectionStateChange.
	 */
	private int connectRetries = 0;

	public DongleConnection( Ble4EcgDongle dongle, PacketFormat format, Context context ) {
		this.dongle = dongle;
		this.context = context;
		this.trafficLog = new TransportLogger( context );

		packetReader = new PacketReader( format );
		packetReader.setLogger( trafficLog );
	}

	private void setupCharacteristics( BluetoothGattService service ) {
		txCharacteristic = service.getCharacteristic( txUuid );
		if ( txCharacteristic != null ) {
			final int properties = txCharacteristic.getProperties();
			if ( ( properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) > 0 ) {
				gatt.setCharacteristicNotification( txCharacteristic, true );
				final BluetoothGattDescriptor descriptor = txCharacteristic.getDescriptor( cccdUuid );
				descriptor.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
				descriptorQueue.add( descriptor );
				// Start the write only if nothing else is queued. Otherwise onDescriptorWrite
				// chains to this descriptor when the earlier one finishes.
				if ( descriptorQueue.size() == 1 ) {
					logDescriptor( "writing descriptor: ", descriptor ); //$NON-NLS-1$
					gatt.writeDescriptor( descriptor );
				}
			}
			if ( ( properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) > 0 ) {
				txCharacteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
			}
			Log.d( "bleTransport", "Found Transparent service Tx characteristics" ); //$NON-NLS-1$
		}
		rxCharacteristic = service.getCharacteristic( rxUuid );
		if ( rxCharacteristic != null ) {
			final int properties = rxCharacteristic.getProperties();
			if ( ( properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) > 0 ) {
				rxCharacteristic.setWriteType( BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
			}
			gatt.setCharacteristicNotification( rxCharacteristic, true );
			Log.d( "bleTransport", "Found Transparent service Rx characteristics" ); //$NON-NLS-1$
		}
	}

	private void logDescriptor( String message, BluetoothGattDescriptor descriptor ) {
		final StringBuilder b = new StringBuilder( message );
		b.append( descriptor.getUuid().toString() );
		b.append( ", value = " ); //$NON-NLS-1$
		final byte[] value = descriptor.getValue();
		for ( int i = 0; i < value.length; i++ ) {
			b.append( "0x" ); //$NON-NLS-1$
			b.append( Integer.toHexString( value[ i ] ) );
		}
		Log.d( "bleTransport", b.toString() ); //$NON-NLS-1$
	}

	/**
	 * Replaces any previous GATT client and blocks until the descriptor queue drains or
	 * unblockWait is called. Returns the dongle's enabled state, or false if anything threw.
	 */
	public boolean connect() {
		try {
			if ( gatt != null ) {
				gatt.close();
			}
			// Set before connectGatt so a failing first state change already has five retries
			// available.
			connectRetries = 5;
			gatt = dongle.getDevice().connectGatt( context, true, this );
			gatt.connect();

			Log.d( "bleTransport", "Attempting to create a new Bluetooth connection" ); //$NON-NLS-1$

			// No timeout and interrupts are swallowed. This returns only after onDescriptorWrite
			// empties the queue or unblockWait signals.
			connectWaiter.await();

			Log.d( "bleTransport", "connected, waiting" );
			synchronized ( this ) {
				try {
					// A fixed pause of up to 200 ms after notifications are enabled, before the
					// enabled state is read.
					this.wait( 200 );
				} catch ( final Exception ignored ) {
				}
			}
			Log.d( "bleTransport", "connected, done waiting" );

			return dongle.isEnabled( context );
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * Call only after connect has set gatt. Both queues are emptied first so no queued chunk or
	 * descriptor is continued.
	 */
	public void disconnect() {
		descriptorQueue.clear();
		writeQueue.clear();
		// The closed client reports no completion for a chunk in flight.
		writing = false;
		gatt.disconnect();
		gatt.close();
		// The app closed the link, the dongle was not lost: it stays ready for the next link.
		dongle.setEnabled( true );
		if ( trafficLog != null ) {
			trafficLog.close( context );
		}
	}

	public void unblockWait() {
		connectWaiter.signal();
	}

	public boolean isReady() {
		return dongle.isEnabled( context );
	}

	public Packet readPacket( long timeout ) throws InterruptedException, TimeoutException {
		final Packet p = packetReader.take( timeout );
		if ( p == null ) {
			Log.d( "bleTransport", "returning null packet" ); //$NON-NLS-1$
		}
		else {
			Log.d( "bleTransport", "returning packet: " + HexFormat.toHex( p.data, false ) ); //$NON-NLS-1$
		}
		return p;
	}

	/**
	 * Reuses the existing client rather than creating a new one. Failures are dropped silently.
	 */
	public void reconnect() {
		try {
			gatt.connect();
		} catch ( final Exception ignored ) {
		}
	}

	/**
	 * Drops the received packets that are waiting to be read.
	 */
	public void clearQueue() {
		packetReader.completed.clear();
	}

	public synchronized void clearWriteQueue() {
		writeQueue.clear();
	}

	/**
	 * The whole buffer is logged once, then split into chunks. For example, 45 bytes become chunks
	 * of 20, 20 and 5.
	 */
	public synchronized void write( byte[] buffer ) {
		if ( trafficLog != null ) {
			trafficLog.logPacket( buffer, TransportLogger.Direction.Out, null );
		}

		try {
			// A chunk in flight means a write chain is running and will pick these chunks up.
			final boolean writeStart = !writing;
			// 20 bytes is the payload of the default 23-byte ATT MTU.
			for ( int i = 0; i < buffer.length; i += 20 ) {
				final int size = Math.min( buffer.length - i, 20 );
				final byte[] buf = new byte[ size ];
				System.arraycopy( buffer, i, buf, 0, size );
				writeQueue.add( buf );
			}

			// Chunks are queued even when not connected. They remain until clearWriteQueue or
			// disconnect, or go first with the next write once connected.
			if ( gatt == null || rxCharacteristic == null ) {
				Log.w( "bleTransport", "Write attempted with Bluetooth uninitialized or not connected" ); //$NON-NLS-1$
				return;
			}
			if ( writeStart ) {
				writeNextChunk( rxCharacteristic );
			}
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
	}

	@Override
	public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ) {
		try {
			// Only tx notifications carry incoming data to the reader.
			if ( txUuid.equals( characteristic.getUuid() ) ) {
				final byte[] data = characteristic.getValue();
				packetReader.feed( data );
			}
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
	}

	@Override
	public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
	}

	@Override
	public synchronized void onCharacteristicWrite( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
		try {
			// A failed chunk is still dequeued below and not retried. The chain moves on to the
			// next one.
			if ( status != BluetoothGatt.GATT_SUCCESS ) {
				Log.w( "bleTransport", "Error writing GATT characteristic with status: " + status ); //$NON-NLS-1$
			}
			else if ( trafficLog != null ) {
				trafficLog.logPacket( characteristic.getValue(), TransportLogger.Direction.Out, "done" ); //$NON-NLS-1$
			}
			writing = false;
			if ( writeQueue.size() > 0 ) {
				writeQueue.remove();
				writeNextChunk( rxCharacteristic );
			}
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
	}

	/**
	 * peek, not poll: the chunk stays at the head until its completion callback removes it. A
	 * refused chunk stays there too, and the next write starts the chain again with it.
	 */
	private void writeNextChunk( BluetoothGattCharacteristic characteristic ) {
		if ( writeQueue.size() > 0 ) {
			characteristic.setValue( writeQueue.peek() );
			writing = true;
			if ( !gatt.writeCharacteristic( characteristic ) ) {
				writing = false;
				Log.d( "bleTransport", "Failed to write characteristic" ); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void onConnectionStateChange( final BluetoothGatt gatt, final int status, final int newState ) {
		// The enabled flag follows every state change, whatever the status.
		final boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
		dongle.setEnabled( connected );

		try {
			if ( status == BluetoothGatt.GATT_SUCCESS ) {
				connectRetries = 0;
				if ( newState == BluetoothProfile.STATE_CONNECTED ) {
					Log.i( "bleTransport", "Connected to BLE device" ); //$NON-NLS-1$
					// Uses the field, which refers to the same client returned by connectGatt in
					// connect.
					this.gatt.discoverServices();
				}
				else if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
					Log.i( "bleTransport", "Disconnected from BLE device" ); //$NON-NLS-1$
				}
			}
			else if ( connectRetries-- > 0 ) {
				gatt.connect();
				Log.d( "bleTransport", String.format( "Connection attempt failed, trying again, status: %d, state: %d", status, newState ) );
			}
			else if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
				Log.i( "bleTransport", "Unexpectedly disconnected from BLE device" ); //$NON-NLS-1$
			}
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
	}

	@Override
	public void onDescriptorRead( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status ) {
	}

	/**
	 * A failed write also advances the queue. When the queue empties, connectWaiter is signalled,
	 * which releases connect.
	 */
	@Override
	public void onDescriptorWrite( BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status ) {
		try {
			if ( status != BluetoothGatt.GATT_SUCCESS ) {
				Log.w( "bleTransport", "Error writing GATT descriptor with status: " + status ); //$NON-NLS-1$
			}
			else {
				logDescriptor( "done writing descriptor: ", descriptor ); //$NON-NLS-1$
			}
			// Remove just written descriptor
			descriptorQueue.remove();
			if ( descriptorQueue.size() > 0 ) {
				logDescriptor( "writing descriptor: ", descriptorQueue.peek() ); //$NON-NLS-1$
				this.gatt.writeDescriptor( descriptorQueue.peek() );
			}
			else {
				connectWaiter.signal();
			}
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
	}

	@Override
	public void onReadRemoteRssi( BluetoothGatt gatt, int rssi, int status ) {
	}

	@Override
	public void onReliableWriteCompleted( BluetoothGatt gatt, int status ) {
	}

	@Override
	public void onServicesDiscovered( BluetoothGatt gatt, int status ) {
		try {
			// Cleared first so a failed or partial discovery leaves no characteristics from an
			// earlier connection. write() treats a null rx as not connected.
			rxCharacteristic = null;
			txCharacteristic = null;

			if ( status == BluetoothGatt.GATT_SUCCESS ) {
				if ( null == gatt.getServices() ) {
					Log.d( "bleTransport", "No BLE services found" ); //$NON-NLS-1$
					return;
				}

				final BluetoothGattService service = gatt.getService( serviceUuid );
				if ( service != null ) {
					setupCharacteristics( service );
				}
			}
			else {
				Log.w( "bleTransport", "Failed service discovery with status: " + status ); //$NON-NLS-1$
			}
		} catch ( final Exception exception ) {
			Log.e( "bleTransport", exception.getMessage(), exception ); //$NON-NLS-1$
		}
	}
}
