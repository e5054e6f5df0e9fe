/*
 * Pairs a code, stored as its low 8 bits, with an int value.
 */
package app.ble.packet;

public class PacketType {
  public final byte code;
  public final int value;

  public PacketType(int code, int value) {
    this.code = (byte) code;
    this.value = value;
  }
}
