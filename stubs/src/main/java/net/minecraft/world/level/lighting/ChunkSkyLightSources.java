// Stand-in for Minecraft 1.21.10's ChunkSkyLightSources.
package net.minecraft.world.level.lighting;
import java.util.*;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
public class ChunkSkyLightSources {
  private final int minY;
  /**
   * Kept per column but only read inside update, whereas Minecraft's offers getLowestSourceY(x,
   * z).
   */
  private final int[] lowest = new int[256];
  public ChunkSkyLightSources(LevelHeightAccessor heights) { this.minY = heights.getMinY(); Arrays.fill(lowest, minY); }
  public void fillFrom(BlockGetter chunk) { for (int i = 0; i < 256; i++) update(chunk, i & 15, chunk.getMaxY(), i >> 4); }
  public boolean update(BlockGetter chunk, int x, int y, int z) {
    int column = (x & 15) | (z & 15) << 4;
    if (y < lowest[column] - 1) return false;
    int found = minY;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int top = y; top >= minY; top--) {
      if (!chunk.getBlockState(pos.set(x & 15, top, z & 15)).propagatesSkylightDown()) { found = top + 1; break; }
    }
    boolean changed = lowest[column] != found;
    lowest[column] = found;
    return changed;
  }
}
