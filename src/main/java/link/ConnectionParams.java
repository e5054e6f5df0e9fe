package link;

/**
 * Connection parameters handed to a device session when it is opened.
 */
public interface ConnectionParams {
}
