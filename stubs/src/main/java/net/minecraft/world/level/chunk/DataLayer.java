// Stand-in for Minecraft 1.21.10's DataLayer.
package net.minecraft.world.level.chunk;
import java.util.*;
public class DataLayer {
  public static final int SIZE = 2048;
  private final int defaultValue;
  protected byte[] data;
  public DataLayer() { this(0); }
  public DataLayer(int defaultValue) { this.defaultValue = defaultValue; }
  public DataLayer(byte[] data) {
    this(0);
    if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
    this.data = data;
  }
  private static int getIndex(int x, int y, int z) { return y << 8 | z << 4 | x; }
  public int get(int x, int y, int z) { return get(getIndex(x, y, z)); }
  private int get(int index) { return data == null ? defaultValue : data[index >> 1] >> ((index & 1) << 2) & 15; }
  public void set(int x, int y, int z, int value) {
    int index = getIndex(x, y, z);
    // Writing the default value into an unallocated layer leaves it unallocated here, unlike
    // Minecraft, whose set always allocates the array first.
    if (data == null) { if (value == defaultValue) return; getData(); }
    int shift = (index & 1) << 2;
    data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
  }
  public byte[] getData() {
    if (data == null) {
      data = new byte[SIZE];
      if (defaultValue != 0) Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
    }
    return data;
  }
  public DataLayer copy() { return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone()); }
  public boolean isEmpty() { return data == null && defaultValue == 0; }
}
