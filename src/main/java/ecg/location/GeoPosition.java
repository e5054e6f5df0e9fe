/*
 * An immutable value: all five fields are set in the constructor and only read afterwards.
 */
package ecg.location;

/**
 * A position fix: coordinates, altitude, precision in metres and the provider type.
 */
public class GeoPosition {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    /**
     * A float, the same type LocationState stores it as.
     */
    private final float precision;
    /**
     * The provider type as a string; it is null when no type was stored.
     */
    private final String type;

    public GeoPosition(double latitude, double longitude, double altitude, float precision, String type) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.precision = precision;
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getPrecision() {
        return precision;
    }

    public String getType() {
        return type;
    }
}
