// Stand-in for Minecraft 1.21.10's BlockPos.
package net.minecraft.core;
public class BlockPos extends Vec3i {
  public static final BlockPos ZERO = new BlockPos(0, 0, 0);
  public BlockPos(int x, int y, int z) { super(x, y, z); }
  public static long asLong(int x, int y, int z) { return (x & 0x3FFFFFFL) << 38 | (z & 0x3FFFFFFL) << 12 | y & 0xFFFL; }
  public static int getX(long packed) { return (int) (packed >> 38); }
  public static int getY(long packed) { return (int) (packed << 52 >> 52); }
  public static int getZ(long packed) { return (int) (packed << 26 >> 38); }
  public static BlockPos containing(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
  public long asLong() { return asLong(getX(), getY(), getZ()); }
  public BlockPos above() { return above(1); }
  public BlockPos above(int n) { return new BlockPos(getX(), getY() + n, getZ()); }
  public BlockPos below() { return above(-1); }
  public BlockPos immutable() { return this; }
  public static class MutableBlockPos extends BlockPos {
    public MutableBlockPos() { super(0, 0, 0); }
    public MutableBlockPos set(int x, int y, int z) { setX(x).setY(y).setZ(z); return this; }
    public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
  }
}
