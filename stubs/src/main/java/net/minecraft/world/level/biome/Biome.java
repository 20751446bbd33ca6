// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

public final class Biome {
}
