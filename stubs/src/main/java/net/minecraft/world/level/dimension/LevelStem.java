// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.dimension.LevelStem.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(ChunkGenerator generator) {
}
