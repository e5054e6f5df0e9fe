/*
 * Parcelable request to start scanning a device, carrying the device and a timestamp.
 */
package ru.ixrevia.ecgdongle.model;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ixrevia.transport.device.IDevice;
import scanning.ScanMode;

/**
 * Данные для запуска сканирования.
 */
public class StartScanningConfig implements Parcelable {

	private static final String TAG = StartScanningConfig.class.getSimpleName();

	public final IDevice device;
	private final long timestamp;

	public StartScanningConfig(IDevice device, long timestamp) {
		this.device = device;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public ScanMode getMode() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Equality and hash use only device, so two configs for the same device with different
		// timestamps are equal and collapse into one set entry or map key.
		if (!(o instanceof StartScanningConfig)) return false;
		StartScanningConfig that = (StartScanningConfig) o;
		return device.equals(that.device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel constructor reads timestamp and then device, so both sides must keep this
		// order.
		dest.writeLong(this.timestamp);
		dest.writeParcelable(this.device, flags);
	}

	protected StartScanningConfig(Parcel in) {
		this.timestamp = in.readLong();
		// Uses IDevice's class loader so the concrete device class can be resolved while
		// unparcelling.
		this.device = in.readParcelable(IDevice.class.getClassLoader());
	}

	public static final Creator<StartScanningConfig> CREATOR = new Creator<StartScanningConfig>() {
		@Override
		public StartScanningConfig createFromParcel(Parcel source) {
			return new StartScanningConfig(source);
		}

		@Override
		public StartScanningConfig[] newArray(int size) {
			return new StartScanningConfig[size];
		}
	};
}
