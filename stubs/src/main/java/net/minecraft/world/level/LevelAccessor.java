// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.LevelAccessor: a world that blocks
// and entities can be written to.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
  boolean setBlock(BlockPos pos, BlockState state, int flags);

  boolean addFreshEntity(Entity entity);

  long getSeed();
}
