/*
 * Keeps the header's JSON configuration, public and fixed at construction, for decoding samples.
 */
package decoding;

import org.json.JSONObject;

/**
 * Decodes a record file's samples as its header describes them.
 */
public class SampleDecoder {
    public final JSONObject config;

    public SampleDecoder(JSONObject config) {
        this.config = config;
    }
}
