/*
 * Supplies a ByteBuffer on request; UsbDongleLink.send takes one as the data to send.
 */
package dongle.transport;

import java.nio.ByteBuffer;

public interface ByteBufferSource {

    public ByteBuffer getBuffer();

}
