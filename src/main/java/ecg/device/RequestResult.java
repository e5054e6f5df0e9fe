/*
 * Outcome of one device request, holding a timestamp, a status code, and a reply or error attached
 * afterwards through the setters.
 */
package ecg.device;

import device.protocol.Reply;

public class RequestResult {
    public final long timestamp;
    private Reply reply;
    private Exception error;
    public final int code;

    /**
     * A timestamped result always takes code 1.
     */
    public RequestResult(long timestamp) {
        this.timestamp = timestamp;
        this.code = 1;
    }

    public void setReply(Reply reply) {
        this.reply = reply;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public RequestResult(int code) {
        this.code = code;
        timestamp = 0;
    }
}
