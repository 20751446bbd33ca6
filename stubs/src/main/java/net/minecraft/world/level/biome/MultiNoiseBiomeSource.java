// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.MultiNoiseBiomeSource.
package net.minecraft.world.level.biome;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Map<ResourceKey<Biome>, Holder<Biome>> holders = new HashMap<>();

    public MultiNoiseBiomeSource() {
        for (ResourceKey<Biome> key : java.util.List.of(Biomes.PLAINS, Biomes.FOREST, Biomes.DESERT, Biomes.BEACH, Biomes.OCEAN)) {
            holders.put(key, Holder.Reference.createStandAlone(key, new Biome()));
        }
    }
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Climate.TargetPoint p = sampler.sample(quartX, quartY, quartZ);
        ResourceKey<Biome> key = p.continentalness() < -1000L ? Biomes.OCEAN
                : p.continentalness() < 300L ? Biomes.BEACH
                : p.temperature() > 3500L ? Biomes.DESERT
                : p.humidity() > 1000L ? Biomes.FOREST : Biomes.PLAINS;
        return holders.get(key);
    }
}
