// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.WorldgenRandom.
package net.minecraft.world.level.levelgen;

import java.util.Random;

/**
 * Built on java.util.Random from a long seed, whereas Minecraft's class wraps a RandomSource.
 */
public class WorldgenRandom extends Random {
  public WorldgenRandom(long seed) { super(seed); }
  public long setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
    setSeed(levelSeed);
    long seed = minBlockX * (nextLong() | 1L) + minBlockZ * (nextLong() | 1L) ^ levelSeed;
    setSeed(seed);
    return seed;
  }
  public void setFeatureSeed(long decorationSeed, int index, int step) { setSeed(decorationSeed + index + 10000L * step); }
  public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
    setSeed(levelSeed);
    setSeed(chunkX * nextLong() ^ chunkZ * nextLong() ^ levelSeed);
  }
  public void setLargeFeatureWithSalt(long levelSeed, int regionX, int regionZ, int salt) { setSeed(regionX * 341873128712L + regionZ * 132897987541L + levelSeed + salt); }
}
