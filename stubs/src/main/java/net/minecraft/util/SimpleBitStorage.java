// Stand-in for Minecraft 1.21.10's SimpleBitStorage.
package net.minecraft.util;
public class SimpleBitStorage implements BitStorage {
  private final long[] data;
  private final int bits;
  private final long mask;
  private final int size, valuesPerLong;
  public SimpleBitStorage(int bits, int size) { this(bits, size, (long[]) null); }
  public SimpleBitStorage(int bits, int size, long[] data) {
    this.bits = bits;
    this.size = size;
    mask = (1L << bits) - 1L;
    valuesPerLong = 64 / bits;
    int length = (size + valuesPerLong - 1) / valuesPerLong;
    if (data == null) {
      data = new long[length];
    } else if (data.length != length) {
      // Minecraft's class throws its own InitializationException here instead.
      throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
    }
    this.data = data;
  }
  public int getAndSet(int index, int value) { int old = get(index); set(index, value); return old; }
  /**
   * Values are masked and indexes go unchecked in this stub; Minecraft's class rejects
   * out-of-range ones.
   */
  public void set(int index, int value) {
    int cell = index / valuesPerLong;
    int shift = (index - cell * valuesPerLong) * bits;
    data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
  }
  public int get(int index) {
    int cell = index / valuesPerLong;
    int shift = (index - cell * valuesPerLong) * bits;
    return (int) (data[cell] >> shift & mask);
  }
  public long[] getRaw() { return data; }
  public int getSize() { return size; }
  public BitStorage copy() { return new SimpleBitStorage(bits, size, data.clone()); }
}
