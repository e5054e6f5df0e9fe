package link;

/**
 * Callback handed to a device session when it is opened, with its connection parameters.
 */
public interface ConfirmCallback {
}
