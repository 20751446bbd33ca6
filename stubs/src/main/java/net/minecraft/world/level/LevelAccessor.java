// Stand-in for Minecraft 1.21.10's LevelAccessor.
package net.minecraft.world.level;
import net.minecraft.core.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.block.state.*;
public interface LevelAccessor extends LevelReader {
  boolean setBlock(BlockPos pos, BlockState state, int flags);
  boolean addFreshEntity(Entity entity);
  long getSeed();
}
