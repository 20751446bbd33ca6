// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.feature.OreFeature.
package net.minecraft.world.level.levelgen.feature;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class OreFeature {
  /**
   * This is a random walk of size steps that replaces only stone or deepslate; Minecraft's version
   * takes a FeaturePlaceContext with OreConfiguration targets.
   */
  public boolean place(WorldGenLevel level, Random random, BlockPos origin, BlockState ore, int size) {
    boolean placed = false;
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos().set(origin.getX(), origin.getY(), origin.getZ());
    for (int i = 0; i < size; i++) {
      pos.set(pos.getX() + random.nextInt(3) - 1, pos.getY() + random.nextInt(3) - 1, pos.getZ() + random.nextInt(3) - 1);
      if (level.isOutsideBuildHeight(pos.getY())) continue;
      BlockState state = level.getBlockState(pos);
      if (state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE)) placed |= level.setBlock(pos, ore, 2);
    }
    return placed;
  }
}
