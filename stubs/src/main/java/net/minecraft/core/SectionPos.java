// Stand-in for Minecraft 1.21.10's SectionPos.
package net.minecraft.core;
import net.minecraft.world.level.*;
public class SectionPos extends Vec3i {
  private SectionPos(int x, int y, int z) { super(x, y, z); }
  public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
  public static SectionPos of(ChunkPos pos, int y) { return new SectionPos(pos.x, y, pos.z); }
  public static int blockToSectionCoord(int block) { return block >> 4; }
  public static long asLong(int x, int y, int z) { return (x & 0x3FFFFFL) << 42 | y & 0xFFFFFL | (z & 0x3FFFFFL) << 20; }
  public long asLong() { return asLong(getX(), getY(), getZ()); }
}
