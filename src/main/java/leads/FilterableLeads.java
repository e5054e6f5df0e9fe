/*
 * Each hand-off is bracketed by prepare on the sending side and release on the receiving side.
 */
package leads;

/**
 * Lead data that is handed on between threads: prepared before it is queued, released once
 * delivered.
 */
public interface FilterableLeads {
    void prepare();

    void release();
}
