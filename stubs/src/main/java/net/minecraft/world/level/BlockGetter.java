// Stand-in for Minecraft 1.21.10's BlockGetter: block lookups by position.
package net.minecraft.world.level;
import net.minecraft.core.*;
import net.minecraft.world.level.block.state.*;
public interface BlockGetter extends LevelHeightAccessor {
  BlockState getBlockState(BlockPos pos);
}
