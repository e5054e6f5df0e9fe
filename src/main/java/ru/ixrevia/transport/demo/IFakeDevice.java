package ru.ixrevia.transport.demo;

import ru.ixrevia.transport.device.IDevice;

/**
 * A device with no hardware behind it, whose researches are demos.
 */
public interface IFakeDevice extends IDevice {
}
