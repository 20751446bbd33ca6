// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.LightChunkGetter: where a light
// engine finds the chunks it lights (null when absent).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
  ChunkAccess getChunkForLighting(int chunkX, int chunkZ);

  BlockGetter getLevel();
}
