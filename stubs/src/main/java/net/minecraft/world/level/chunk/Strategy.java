// Stand-in for Minecraft 1.21.10's Strategy.
package net.minecraft.world.level.chunk;
import java.util.*;
import net.minecraft.core.*;
public class Strategy<T> {
  private final IdMapper<T> globalMap;
  private final int sizeBits, maxLinear, maxHashMap;
  Strategy(IdMapper<T> globalMap, int sizeBits, int maxLinear, int maxHashMap) {
    this.globalMap = globalMap;
    this.sizeBits = sizeBits;
    this.maxLinear = maxLinear;
    this.maxHashMap = maxHashMap;
  }
  public static <T> Strategy<T> createForBlockStates(IdMapper<T> registry) { return new Strategy<>(registry, 4, 4, 8); }
  public int entryCount() { return 1 << sizeBits * 3; }
  public int getIndex(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }
  public int storageBits(int bits) { if (bits == 0) return 0; return bits <= maxLinear ? maxLinear : bits <= maxHashMap ? bits : globalBits(); }
  public int globalBits() { return Math.max(1, 32 - Integer.numberOfLeadingZeros(globalMap.size() - 1)); }
  public Palette<T> createPalette(int bits, List<T> values) {
    if (bits == 0) return new SingleValuePalette<>(values.isEmpty() ? null : values.get(0));
    if (bits <= maxLinear) return new LinearPalette<>(maxLinear, values);
    return bits <= maxHashMap ? new HashMapPalette<>(bits, values) : new GlobalPalette<>(globalMap);
  }
}
