// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.BiomeManager.
package net.minecraft.world.level.biome;

import net.minecraft.core.*;

public class BiomeManager {
  private final NoiseBiomeSource noiseBiomeSource;

  public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) { this.noiseBiomeSource = noiseBiomeSource; }
  /**
   * The seed is ignored in this stub; Minecraft's manager uses it to jitter between neighbouring
   * quarts.
   */
  public Holder<Biome> getBiome(BlockPos pos) { return noiseBiomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
  public interface NoiseBiomeSource {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
  }
}
