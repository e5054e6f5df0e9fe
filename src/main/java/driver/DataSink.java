package driver;

/**
 * The consumer a driver hands a research's data packets to.
 */
public interface DataSink extends DataListener {
}
