package link;

/**
 * What a research is started with. A timeout of 0 keeps the session's default.
 */
public class ResearchOptions {
    private final long timeout;

    public ResearchOptions(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
