// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
  private final SimpleBitStorage data;
  private final Predicate<BlockState> isOpaque;
  private final ChunkAccess chunk;

  public Heightmap(ChunkAccess chunk, Types type) {
    isOpaque = type.isOpaque();
    this.chunk = chunk;
    data = new SimpleBitStorage(32 - Integer.numberOfLeadingZeros(chunk.getHeight()), 256);
  }
  /**
   * Only water and lava blocks count, while Minecraft checks the block's fluid state, so
   * waterlogged blocks count there as well.
   */
  static boolean isFluid(BlockState state) { return state.is(Blocks.WATER) || state.is(Blocks.LAVA); }
  /**
   * Here only air, water, lava and torches fail this test, while in Minecraft each block declares
   * whether it blocks motion and many more non-solid blocks do not.
   */
  static boolean blocksMotion(BlockState state) { return !state.isAir() && !isFluid(state) && !state.is(Blocks.TORCH); }
  public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
    List<Heightmap> maps = types.stream().map(chunk::getOrCreateHeightmapUnprimed).toList();
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int i = 0; i < 256; i++) {
      List<Heightmap> left = new ArrayList<>(maps);
      for (Heightmap map : maps) map.setHeight(i & 15, i >> 4, chunk.getMinY());
      for (int y = chunk.getMaxY(); y >= chunk.getMinY() && !left.isEmpty(); y--) {
        BlockState state = chunk.getBlockState(pos.set(i & 15, y, i >> 4));
        for (int k = left.size() - 1; k >= 0; k--) if (left.get(k).isOpaque.test(state)) left.remove(k).setHeight(i & 15, i >> 4, y + 1);
      }
    }
  }
  private int firstAbove(int x, int y, int z) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    while (y >= chunk.getMinY() && !isOpaque.test(chunk.getBlockState(pos.set(x, y, z)))) y--;
    return y + 1;
  }
  public boolean update(int x, int y, int z, BlockState state) {
    int first = getFirstAvailable(x, z);
    if (y <= first - 2 || (isOpaque.test(state) ? y < first : first - 1 != y)) return false;
    setHeight(x, z, isOpaque.test(state) ? y + 1 : firstAbove(x, y - 1, z));
    return true;
  }
  public int getFirstAvailable(int x, int z) { return data.get(x + z * 16) + chunk.getMinY(); }
  private void setHeight(int x, int z, int height) { data.set(x + z * 16, height - chunk.getMinY()); }
  public long[] getRawData() { return data.getRaw(); }
  public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
    if (raw.length == data.getRaw().length) System.arraycopy(raw, 0, data.getRaw(), 0, raw.length);
    else primeHeightmaps(chunk, Set.of(type));
  }
  public enum Types {
    WORLD_SURFACE_WG(state -> !state.isAir()), WORLD_SURFACE(state -> !state.isAir()), OCEAN_FLOOR_WG(Heightmap::blocksMotion), OCEAN_FLOOR(Heightmap::blocksMotion),
    /**
     * Only oak leaves are left out here, while Minecraft leaves out every leaves block.
     */
    MOTION_BLOCKING(state -> blocksMotion(state) || isFluid(state)), MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || isFluid(state)) && !state.is(Blocks.OAK_LEAVES));
    private final Predicate<BlockState> isOpaque;
    Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }
    public String getSerializationKey() { return name(); }
    public Predicate<BlockState> isOpaque() { return isOpaque; }
  }
}
