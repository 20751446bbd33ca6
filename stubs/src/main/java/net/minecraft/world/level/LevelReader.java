// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.LevelReader: chunks, heights and biomes of a world.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
  ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required);

  boolean hasChunk(int x, int z);

  int getHeight(Heightmap.Types type, int x, int z);

  int getSeaLevel();

  BiomeManager getBiomeManager();

  default Holder<Biome> getBiome(BlockPos pos) {
    return getBiomeManager().getBiome(pos);
  }

  default ChunkAccess getChunk(int x, int z) {
    return getChunk(x, z, ChunkStatus.FULL, true);
  }

  @Override
  default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
    ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
    return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : null;
  }
}
