/*
 * One-shot wake-up: await clears the flag and blocks, ignoring interrupts, until another thread
 * calls signal.
 */
package app.ble.packet;

public class Signal {
  private boolean signaled = false;

  public void signal() {
    synchronized (this) {
      signaled = true;
      this.notify();
    }
  }

  public void await() {
    signaled = false;
    synchronized (this) {
      while (!signaled) {
        try {
          this.wait();
        } catch (InterruptedException ignored) {}
      }
    }
  }
}
