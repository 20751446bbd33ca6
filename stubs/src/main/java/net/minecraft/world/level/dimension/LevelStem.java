// Stand-in for Minecraft 1.21.10's LevelStem.
package net.minecraft.world.level.dimension;
import net.minecraft.world.level.chunk.*;
public record LevelStem(ChunkGenerator generator) {
}
