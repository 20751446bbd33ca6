// Stand-in for Minecraft 1.21.10's WorldGenContext.
package net.minecraft.world.level.chunk.status;
import net.minecraft.server.level.*;
import net.minecraft.world.level.chunk.*;
public record WorldGenContext(ServerLevel level, ChunkGenerator generator, ThreadedLevelLightEngine lightEngine) {}
