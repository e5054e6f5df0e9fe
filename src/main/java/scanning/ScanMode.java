package scanning;

/**
 * How scanning was started for a page.
 */
public enum ScanMode {
}
