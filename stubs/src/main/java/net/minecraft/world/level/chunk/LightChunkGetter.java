// Stand-in for Minecraft 1.21.10's LightChunkGetter.
package net.minecraft.world.level.chunk;
import net.minecraft.world.level.*;
public interface LightChunkGetter {
  ChunkAccess getChunkForLighting(int chunkX, int chunkZ);
  BlockGetter getLevel();
}
