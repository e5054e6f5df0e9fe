/*
 * Immutable start parameters of a research; DongleProtocol passes them to the session's
 * startResearch.
 */
package link;

/**
 * What a research is started with. The access code that the dongle must have; 0 for none.
 */
public class ResearchOptions {
    private final long accessCode;

    public ResearchOptions(long accessCode) {
        this.accessCode = accessCode;
    }

    public long getAccessCode() {
        return accessCode;
    }
}
