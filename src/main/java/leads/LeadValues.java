/*
 * Same contract as IntLeadValues, but writes floats between beginSample and endSample.
 */
package leads;

/**
 * Float form of IntLeadValues.
 */
public interface LeadValues {
    void computeLeadsFloat(Lead lead, int beginSample, int endSample, float[] output, int outOffset);
}
