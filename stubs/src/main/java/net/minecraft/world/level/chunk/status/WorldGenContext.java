// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.status.WorldGenContext: what the
// status steps generate with.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenContext(ServerLevel level, ChunkGenerator generator, ThreadedLevelLightEngine lightEngine) {
}
