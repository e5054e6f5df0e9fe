/*
 * Lists the dongle kinds and maps each one to the display name returned through getName. The
 * settings classes pick the constant from the channel count.
 */
package device.settings;

import ecg.device.Labeled;

public enum DeviceType implements Labeled
{
    EcgDongle (),
    EcgDonglePlus,
    EcgDongleFull,
    EcgDongle3ch;


    @Override
    public String getName()
    {
        switch (this)
        {
            case EcgDongle:
                return "ECG Dongle";

            case EcgDonglePlus:
                return "ECG Dongle Plus";

            case EcgDongleFull:
                return "ECG Dongle Full";

            case EcgDongle3ch:
                return "RHYTHM20";

            // No current constant reaches this branch, but a new constant added without a case
            // here throws at runtime.
            default: throw new RuntimeException("not implemented for type: " + name());
        }
    }
}
