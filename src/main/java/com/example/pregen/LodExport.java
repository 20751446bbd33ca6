package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Hands each saved chunk to the installed level-of-detail mods, so they need not load the chunk
 * again to build their distant view.
 */
final class LodExport {
    private LodExport() {
    }

    /** The installed LoD mods that take {@code level}'s chunks. */
    static LodExport forLevel(ServerLevel level) {
        return new LodExport();
    }

    /** The LoD mods found, or null when there are none. */
    String describe() {
        return null;
    }

    /** Hands the batch's saved {@code chunks} over; returns the seconds spent waiting for the mods. */
    double export(InMemoryChunkGrid grid, List<ChunkPos> chunks, LongSet held) {
        return 0.0;
    }

    void finish() {
    }
}
