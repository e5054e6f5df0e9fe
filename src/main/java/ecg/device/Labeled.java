/*
 * Anything that exposes a name, such as the label Signal returns.
 */
package ecg.device;

public interface Labeled {
    String getName();
}
