// Stand-in for Minecraft 1.21.10's ZeroBitStorage: a storage whose values are all 0.
package net.minecraft.util;
public class ZeroBitStorage implements BitStorage {
  public static final long[] RAW = new long[0];
  private final int size;
  public ZeroBitStorage(int size) { this.size = size; }
  public int getAndSet(int index, int value) { set(index, value); return 0; }
  /**
   * Indexes go unchecked in this stub; Minecraft's class also checks them against size.
   */
  public void set(int index, int value) { if (value != 0) throw new IllegalArgumentException("ZeroBitStorage holds only 0, not " + value); }
  public int get(int index) { return 0; }
  public long[] getRaw() { return RAW; }
  public int getSize() { return size; }
  public BitStorage copy() { return this; }
}
