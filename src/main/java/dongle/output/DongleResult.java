/*
 * Immutable result that carries either a packet with its session and filter info, or only a dongle
 * status. Which constructor ran decides which fields are set; the others stay null.
 */
package dongle.output;

import ecg.device.DeviceLink;
import ecg.device.DeviceRecord;

import driver.DongleStatus;

import ru.ixrevia.transport.filter.FilterInfo;

public class DongleResult {

    public final DeviceRecord session;

    public final DeviceLink packet;

    public final FilterInfo filter;

    public final DongleStatus status;

    public DongleResult(DeviceRecord session, DeviceLink packet, FilterInfo filter) {
        this.session = session;
        this.packet = packet;
        this.filter = filter;
        this.status = null;
    }
    public DongleResult(DongleStatus status) {
        this.session = null;
        this.packet = null;
        this.filter = null;
        this.status = status;
    }
}
