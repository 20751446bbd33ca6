// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.BiomeSource.
package net.minecraft.world.level.biome;

public abstract class BiomeSource implements BiomeResolver {
}
