// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.BlockGetter: block lookups by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
  BlockState getBlockState(BlockPos pos);

  default int getLightEmission(BlockPos pos) {
    return getBlockState(pos).getLightEmission();
  }
}
