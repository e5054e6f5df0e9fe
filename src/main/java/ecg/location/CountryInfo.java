/*
 * Holds one country code string as given, with no checking.
 */
package ecg.location;

/**
 * A country by its ISO 3166 code.
 */
public class CountryInfo {
    private final String code;

    public CountryInfo(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
