// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.MultiNoiseBiomeSource.
package net.minecraft.world.level.biome;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSource extends BiomeSource {
  private final Map<ResourceKey<Biome>, Holder<Biome>> holders = new HashMap<>();

  public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
    Climate.TargetPoint p = sampler.sample(quartX, quartY, quartZ);
    // Fixed cut-offs pick one of five biomes in this stub; Minecraft's source searches its
    // parameter list for the nearest point.
    ResourceKey<Biome> key = p.continentalness() < -1000L ? Biomes.OCEAN : p.continentalness() < 300L ? Biomes.BEACH
        : p.temperature() > 3500L ? Biomes.DESERT : p.humidity() > 1000L ? Biomes.FOREST : Biomes.PLAINS;
    synchronized (holders) { return holders.computeIfAbsent(key, k -> Holder.Reference.createStandAlone(k, new Biome())); }
  }
}
