package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Puts generated content into chunks the server holds loaded, in place, on the server thread.
 */
final class LoadedChunkRegeneration {
    private LoadedChunkRegeneration() {
    }

    /** Replaces the blocks, light and mobs of the {@code replaced} loaded chunks with the grid's. */
    static void applyLit(ServerLevel level, InMemoryChunkGrid grid, LongSet replaced) {
        if (!replaced.isEmpty()) {
            throw new UnsupportedOperationException("regenerating loaded chunks: issue #4");
        }
    }

    /** Applies feature blocks written across a batch edge into loaded chunks. */
    static void applyWrites(ServerLevel level, Map<Long, List<SeamWrites.Write>> writes) {
        if (!writes.isEmpty()) {
            throw new UnsupportedOperationException("edge writes into loaded chunks: issue #4");
        }
    }
}
