/*
 * Wraps a native filter instance, identified by a handle from createNativeFilter, through which
 * signal data is filtered and filter settings are applied. Each public method locks on this
 * object, so release cannot run while filtering or configuring. A handle of 0 marks a released
 * filter, whose methods then do nothing or return null.
 */
package ru.ixrevia.ecgdongle.model;

import ecg.device.Signal;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * Биндинг на нативный фильтр.
 */
public class NativeFilter {

	private volatile long nativeHandle;

	public NativeFilter(int filterLength, int channelCount) {
		nativeHandle = createNativeFilter(filterLength, channelCount);
	}

	public FilterInfo applyFilter(Signal signal, FilterSettings filterSettings) {
		synchronized (this) {
			if (nativeHandle != 0) {
				// The native call returns a FilterInfo typed as Object; the settings that produced
				// it are attached before it is returned.
				FilterInfo filterInfo = (FilterInfo) setFiltersEnabled(nativeHandle, filterSettings.enabled, signal.getFrequency(), filterSettings.getNoise(),
						filterSettings.wave, filterSettings.base.value);
				filterInfo.setFilterSettings(filterSettings);
				return filterInfo;
			} else {
				return null;
			}
		}
	}

	public void filter(int[] data) {
		synchronized (this) {
			if (nativeHandle != 0) {
				filterData(nativeHandle, data);
			}
		}
	}

	public void release() {
		synchronized (this) {
			if (nativeHandle != 0) {
				releaseNativeFilter(nativeHandle);
				nativeHandle = 0;
			}
		}
	}

	private native long createNativeFilter(int filterLength, int channelCount);

	private native void filterData(long handle, int[] data);

	private native Object setFiltersEnabled(long handle, boolean value, int frequency, int noise, int wave, int base);

	private native void releaseNativeFilter(long handle);

	static {
		System.loadLibrary("native-lib");
	}
}
