/*
 * Sample buffer for one signal packet. receiveSamples unpacks a flat int array into per-channel
 * rows inherited from DataReply, records packet index, status and device mode, and stamps a
 * receive time. The copy methods serve per-lead reads, from float rows for device leads and from
 * double rows for computed leads. When the reply is already released they log a stack trace but
 * still copy.
 */
package ru.ixrevia.ecgdongle.model;

import android.util.Log;

import channels.ChannelLayout;
import dongle.transport.ByteProvider;
import dongle.transport.SampleReceiver;
import ecg.device.Signal;
import ecgdata.DataReply;
import leads.Lead;
import device.protocol.DeviceMode;
import dongle.util.ObjectPool;

/**
 * Сигнальные данные - пул данных.
 */
public class SignalBuffer extends DataReply implements SampleReceiver {

	private static final String TAG = "SignalBuffer";
	private final double[][] doubleSamples;
	private final float[][] floatSamples;
	private final short[][] shortSamples;
	private ByteProvider header;
	/**
	 * Лиды прибора.
	 */
	private final ChannelLayout leads;

	public SignalBuffer(Signal description, ObjectPool pool) {
		super(description, pool);
		leads = description.getLayout();

		// One row per device lead and one per computed lead, each as long as the signal's range.
		// Compressed samples are not kept, so getCompressedData returns null.
		this.floatSamples = new float[description.getLayout().getLeads().length][description.getRange()];
		this.doubleSamples = new double[description.getLayout().getComputedLeads().length][description.getRange()];
		this.shortSamples = null;
	}

	private void setHeaderType(byte type) {
		if (header == null || header == DeviceMode.EMPTY || header.nextByte() != type) {
			header = new DeviceMode(type);
		}
	}

	public double[][] getDoubleSamples() {
		return doubleSamples;
	}

	public float[][] getFloatSamples() {
		return floatSamples;
	}

	public ByteProvider getHeader() {
		return header;
	}

	@Override
	public void copyDoubleSamples(Lead channel, int dataOffset, int length, double[] dest, int destOffset) {
		if (state.isReleased()) {
			Log.e(TAG, "data reply released: ", new Exception());
		}
		int srcIndex = leads.indexOfComputed(channel);
		// Computed leads are looked up first. A device lead falls back to the float rows, widened
		// element by element, and an unknown lead leaves dest untouched.
		if ((srcIndex >= 0) && (srcIndex < doubleSamples.length)) {
			System.arraycopy(doubleSamples[srcIndex], dataOffset, dest, destOffset, length);
		} else {
			srcIndex = leads.indexOf(channel);
			if ((srcIndex >= 0) && (srcIndex < floatSamples.length)) {
				final float[] src = floatSamples[srcIndex];
				for (int i = dataOffset, j = destOffset; i < dataOffset + length; i++, j++) {
					dest[j] = src[i];
				}
			}
		}
	}

	@Override
	public void copyFloatSamples(Lead channel, int dataOffset, int length, float[] dest, int destOffset) {
		if (state.isReleased()) {
			Log.e(TAG, "data reply released: ", new Exception());
		}
		int srcIndex = leads.indexOf(channel);
		if ((srcIndex >= 0) && (srcIndex < floatSamples.length)) {
			System.arraycopy(floatSamples[srcIndex], dataOffset, dest, destOffset, length);
		}
	}

	@Override
	public int[][] getRawData() {
		if (state.isReleased()) {
			Log.e(TAG, "data reply released: ", new Exception());
		}
		return super.getRawData();
	}

	@Override
	public short[][] getCompressedData() {
		return shortSamples;
	}

	@Override
	public void receiveSamples(int[] unpacked) {
		for (int i = 0; i < channelCount; i++) {
			System.arraycopy(unpacked, samplesPerChannel * i, samples[i], 0, samplesPerChannel);
		}
		// With 2 channels of 3 samples, entries 0 to 5 are samples and indices 6, 7 and 8 hold
		// packet index, status and mode type, so unpacked needs at least
		// channelCount*samplesPerChannel+3 entries.
		packetIndex = unpacked[channelCount * samplesPerChannel];
		packetStatus = unpacked[channelCount * samplesPerChannel + 1];
		byte type = (byte) unpacked[channelCount * samplesPerChannel + 2];
		setHeaderType(type);

		// The listener runs before empty and receivedTime are updated below, so during onDataReady
		// they still hold their earlier values.
		if (listener != null) {
			listener.onDataReady();
		}

		empty = false; // считаем что получили сигнал
		if (source == null) {
			//Время получения начала пакета.
			receivedTime = System.currentTimeMillis() - description.getPeriod() / 1000;
		} else {
			//Время хвоста буфера + длина буфера = время получения пакета
			receivedTime = source.getTimestamp(0) + packetIndex * description.getPeriod() / 1000;
		}
	}

}
