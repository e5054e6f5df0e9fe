/*
 * Holds the server's base URL, read once from the system property when the class loads.
 */
package ecg.config;

/**
 * Where the ECG server is: the system property ecg.server, by default this machine.
 */
public final class ServerConfig {
    private ServerConfig() {
    }

    public static String BASE_URL = System.getProperty("ecg.server", "http://localhost:8080/ecg/");
}
