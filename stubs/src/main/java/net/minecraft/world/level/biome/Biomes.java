// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.Biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.*;

public final class Biomes {
  private static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome"));
  public static final ResourceKey<Biome> PLAINS = register("plains"), FOREST = register("forest"), DESERT = register("desert"), BEACH = register("beach"),
      OCEAN = register("ocean");
  private static ResourceKey<Biome> register(String name) { return ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name)); }
}
