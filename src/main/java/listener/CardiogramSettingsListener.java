package listener;

/**
 * Listens to a cardiogram's display settings.
 */
public interface CardiogramSettingsListener {
}
