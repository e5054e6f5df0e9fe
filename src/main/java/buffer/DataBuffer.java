package buffer;

/**
 * The buffer a research's live data is shown from.
 */
public class DataBuffer {
}
