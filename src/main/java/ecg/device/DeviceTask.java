/*
 * Abstract unit of work bound to one IDevice, with subclasses implementing execute.
 */
package ecg.device;

import ru.ixrevia.transport.device.IDevice;

public abstract class DeviceTask {
    private final IDevice device;

    public DeviceTask(IDevice device) {
        this.device = device;
    }

    public abstract void execute();
}
