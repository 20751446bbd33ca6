// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.ChunkSkyLightSources: per
// column, the lowest Y that still sees the open sky.
package net.minecraft.world.level.lighting;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;

public class ChunkSkyLightSources {
  private final int minY;
  private final int[] lowest = new int[256];

  public ChunkSkyLightSources(LevelHeightAccessor heights) {
    this.minY = heights.getMinY();
    Arrays.fill(lowest, minY);
  }

  public void fillFrom(BlockGetter chunk) {
    for (int i = 0; i < 256; i++) update(chunk, i & 15, chunk.getMaxY(), i >> 4);
  }

  /** Rescans the column after the block at (x, y, z) changed; true if the source moved. */
  public boolean update(BlockGetter chunk, int x, int y, int z) {
    int column = (x & 15) | (z & 15) << 4;
    if (y < lowest[column] - 1) return false;
    int found = minY;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    for (int top = y; top >= minY; top--) {
      if (!chunk.getBlockState(pos.set(x & 15, top, z & 15)).propagatesSkylightDown()) {
        found = top + 1;
        break;
      }
    }
    boolean changed = lowest[column] != found;
    lowest[column] = found;
    return changed;
  }

}
