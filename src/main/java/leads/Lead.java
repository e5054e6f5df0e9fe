/*
 * handle equals the ordinal, so reordering the constants changes the numbers passed to the native
 * parser; V1 is 6 and V6 is 11.
 */
package leads;

/**
 * ECG leads. The handle identifies a lead to the native data parser.
 */
public enum Lead {
    I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6;

    /**
     * The six limb leads, shown when no channel layout is known.
     */
    public static final Lead[] DEFAULT_LEADS = {I, II, III, aVR, aVL, aVF};

    public final int handle = ordinal();
}
