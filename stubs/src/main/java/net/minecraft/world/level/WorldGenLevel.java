// Stand-in for Minecraft 1.21.10's WorldGenLevel: what features write through.
package net.minecraft.world.level;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
public interface WorldGenLevel extends LevelAccessor {
  ServerLevel getLevel();
  default boolean ensureCanWrite(BlockPos pos) { return true; }
}
