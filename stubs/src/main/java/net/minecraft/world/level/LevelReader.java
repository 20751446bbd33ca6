// Stand-in for Minecraft 1.21.10's LevelReader.
package net.minecraft.world.level;
import net.minecraft.core.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
  ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required);
  boolean hasChunk(int x, int z);
  int getHeight(Heightmap.Types type, int x, int z);
  int getSeaLevel();
  BiomeManager getBiomeManager();
  default Holder<Biome> getBiome(BlockPos pos) { return getBiomeManager().getBiome(pos); }
  default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
  default Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
    ChunkAccess chunk = getChunk(quartX >> 2, quartZ >> 2, ChunkStatus.BIOMES, false);
    // A missing chunk gives null in this stub; Minecraft's reader computes the biome uncached
    // instead.
    return chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : null;
  }
}
