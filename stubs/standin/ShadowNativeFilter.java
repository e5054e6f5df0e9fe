// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.ixrevia.ecgdongle.model.NativeFilter;
import ru.ixrevia.transport.filter.FilterInfo;

/**
 * Stand-in for native-lib's filter behind NativeFilter: samples pass through unchanged, and the
 * filter info says whether filtering was asked for.
 */
@Implements(NativeFilter.class)
public class ShadowNativeFilter {
    private static long handles;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long createNativeFilter(int filterLength, int channelCount) {
        synchronized (ShadowNativeFilter.class) {
            return ++handles;
        }
    }

    @Implementation
    protected void filterData(long handle, int[] data) {
    }

    @Implementation
    protected Object setFiltersEnabled(long handle, boolean value, int frequency, int noise, int wave, int base) {
        return new FilterInfo(value, null);
    }

    @Implementation
    protected void releaseNativeFilter(long handle) {
    }
}
