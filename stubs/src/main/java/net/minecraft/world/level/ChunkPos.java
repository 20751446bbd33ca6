// Stand-in for Minecraft 1.21.10's ChunkPos.
package net.minecraft.world.level;
import net.minecraft.core.*;
public class ChunkPos {
  public static final long INVALID_CHUNK_POS = asLong(1875066, 1875066);
  public final int x, z;
  public ChunkPos(int x, int z) { this.x = x; this.z = z; }
  public ChunkPos(BlockPos pos) { this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())); }
  public ChunkPos(long packed) { this(getX(packed), getZ(packed)); }
  public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; }
  public static int getX(long packed) { return (int) packed; }
  public static int getZ(long packed) { return (int) (packed >>> 32); }
  public long toLong() { return asLong(x, z); }
  public int getMinBlockX() { return x << 4; }
  public int getMinBlockZ() { return z << 4; }
  public int getMaxBlockX() { return (x << 4) + 15; }
  public int getMaxBlockZ() { return (z << 4) + 15; }
  public int getRegionX() { return x >> 5; }
  public int getRegionZ() { return z >> 5; }
  public int getRegionLocalX() { return x & 31; }
  public int getRegionLocalZ() { return z & 31; }
  public boolean equals(Object o) { return o instanceof ChunkPos p && x == p.x && z == p.z; }
  public int hashCode() { return (1664525 * x + 1013904223) ^ (1664525 * (z ^ 0xDEADBEEF) + 1013904223); }
  public String toString() { return "[" + x + ", " + z + "]"; }
}
