/*
 * Copies chunks that were generated into an in-memory grid over the live chunks the server already
 * holds, and replays feature blocks that crossed a batch edge into those live chunks. Both methods
 * hand their work to the server thread with submit and make the calling thread wait on join until
 * it has finished. applyLit replaces each chunk's sections, heightmaps, queued light and mobs.
 * applyWrites sets single blocks and asks the light engine to recheck each one. A position the
 * server does not hold as a loaded chunk is skipped, and so is one the grid has no chunk for.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Puts generated content into chunks the server holds loaded, in place, on the server thread, so
 * that its next save of them does not bring the old content back.
 */
final class LoadedChunkRegeneration {
    /**
     * Only static methods; no instance is made.
     */
    private LoadedChunkRegeneration() {
    }

    /** Replaces the blocks, light and mobs of the {@code replaced} loaded chunks with the grid's. */
    static void applyLit(ServerLevel level, InMemoryChunkGrid grid, LongSet replaced) {
        // An empty set returns at once, with no round trip to the server thread.
        if (replaced.isEmpty()) {
            return;
        }
        // Chunk sections, heightmaps and the light queue are changed on the server thread, and
        // join keeps the caller waiting until every chunk is done.
        level.getServer().submit(() -> {
            LevelLightEngine engine = level.getLightEngine();
            for (long pos : replaced) {
                // getChunkNow answers only a chunk that is already fully loaded and returns null
                // otherwise, so this never loads a chunk.
                LevelChunk loaded = level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                ChunkAccess generated = grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                if (loaded == null || generated == null) {
                    continue;
                }
                LevelChunkSection[] sections = loaded.getSections();
                // The loop runs over the loaded chunk's section count and reads the same index
                // from the generated chunk.
                for (int i = 0; i < sections.length; i++) {
                    // Each section is copied, so the live chunk gets its own section objects
                    // instead of sharing the grid's.
                    sections[i] = generated.getSection(i).copy();
                }
                generated.getHeightmaps().forEach(map -> loaded.setHeightmap(map.getKey(), map.getValue().getRawData()));
                // Light index i stands for section Y getMinLightSection() + i; for example, with a
                // minimum of -5, index 0 is section -5 and index 3 is section -2. Null entries are
                // passed on as null.
                GridLight.ChunkLight light = grid.lightOf(pos);
                for (int i = 0; i < light.block().length; i++) {
                    SectionPos section = SectionPos.of(new ChunkPos(pos), engine.getMinLightSection() + i);
                    engine.queueSectionData(LightLayer.BLOCK, section, light.block()[i] == null ? null : new DataLayer(light.block()[i]));
                    engine.queueSectionData(LightLayer.SKY, section, light.sky()[i] == null ? null : new DataLayer(light.sky()[i]));
                }
                // Mobs are copied only when the generated chunk is a ProtoChunk that holds any.
                if (generated instanceof ProtoChunk proto && !proto.getEntities().isEmpty()) {
                    Mc.addGeneratedEntities(level, loaded, proto.getEntities());
                }
                // Marking the chunk unsaved makes the server's next save write the new content.
                loaded.markUnsaved();
            }
            return null;
        }).join();
        // The count is the size of the requested set, so it also counts positions that were
        // skipped above.
        PreGenMod.LOGGER.info("[PreGen] Put the generated content into {} chunks the server holds", replaced.size());
    }

    /** Puts feature blocks written across a batch edge into the loaded chunks they fell in. */
    static void applyWrites(ServerLevel level, Map<Long, List<SeamWrites.Write>> writes) {
        // The map keys are packed chunk positions; an empty map returns before the server is
        // involved.
        if (writes.isEmpty()) {
            return;
        }
        level.getServer().submit(() -> {
            writes.forEach((pos, chunkWrites) -> {
                LevelChunk loaded = level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                // Writes whose chunk is not loaded at this moment are dropped.
                if (loaded != null) {
                    for (SeamWrites.Write write : chunkWrites) {
                        loaded.setBlockState(write.pos(), write.after(), 0);
                        // A light update is queued at each changed position, because the new block
                        // can change the light there.
                        level.getLightEngine().checkBlock(write.pos());
                    }
                }
            });
            return null;
        }).join();
    }
}
