/*
 * Holds the research whose cardiogram is read and the decoder that turns its record files' samples
 * into values, both fixed at construction.
 */
package record;

import decoding.SampleDecoder;
import ru.ixrevia.common.model.CardiogramData;
import ru.ixrevia.common.model.Research;

/**
 * A research's cardiogram read from its record files with the decoder their header names.
 */
public class RecordData extends CardiogramData {
    public final Research research;
    public final SampleDecoder decoder;

    public RecordData(Research research, SampleDecoder decoder) {
        this.research = research;
        this.decoder = decoder;
    }
}
