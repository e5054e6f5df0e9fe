/*
 * Writes the computed values into output starting at outOffset; n is an end index, not a count.
 */
package leads;

/**
 * Computes a lead's scaled values from raw integer samples, from offset up to the end index n.
 */
public interface IntLeadValues {
    void computeLeads(Lead lead, int offset, int n, double[] output, int outOffset);
}
