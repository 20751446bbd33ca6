package com.example.pregen;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Hands each saved chunk to the installed level-of-detail mods, so they need not load the chunk
 * again to build their distant view. The one known is Distant Horizons, through its API.
 */
final class LodExport {
    private final ServerLevel level;
    /** Distant Horizons' wrapper of the level, or null. */
    private final IDhApiLevelWrapper distantHorizons;
    private int sent;

    private LodExport(ServerLevel level, IDhApiLevelWrapper distantHorizons) {
        this.level = level;
        this.distantHorizons = distantHorizons;
    }

    /** The installed LoD mods that take {@code level}'s chunks. */
    static LodExport forLevel(ServerLevel level) {
        // Distant Horizons' classes are touched only once it is known to be installed.
        return new LodExport(level, FabricLoader.getInstance().isModLoaded("distanthorizons") ? wrapper(level) : null);
    }

    /** Null while Distant Horizons has no world loaded. */
    private static IDhApiLevelWrapper wrapper(ServerLevel level) {
        IDhApiWorldProxy world = DhApi.Delayed.worldProxy;
        if (world != null && DhApi.Delayed.terrainRepo != null && world.worldLoaded()) {
            for (IDhApiLevelWrapper wrapper : world.getAllLoadedLevelWrappers()) {
                if (wrapper.getWrappedMcObject() == level) {
                    return wrapper;
                }
            }
        }
        return null;
    }

    /** The LoD mods found, or null when there are none. */
    String describe() {
        return distantHorizons == null ? null : "Distant Horizons";
    }

    /**
     * Hands the batch's saved {@code chunks} over, except those the server holds (the mods get
     * those from the server); returns the seconds spent waiting for the mods.
     */
    double export(InMemoryChunkGrid grid, List<ChunkPos> chunks, LongSet held) {
        long start = System.nanoTime();
        for (ChunkPos pos : chunks) {
            ChunkAccess chunk = held.contains(pos.toLong()) ? null : grid.getChunk(pos.x, pos.z);
            if (chunk == null) {
                continue;
            }
            DhApiResult<Void> result = DhApi.Delayed.terrainRepo.overwriteChunkDataAsync(
                    distantHorizons, new Object[] {chunk, level});
            if (result.success) {
                sent++;
            } else {
                PreGenMod.LOGGER.warn("[PreGen] Distant Horizons refused chunk {}: {}", pos, result.message);
            }
        }
        return (System.nanoTime() - start) / 1e9;
    }

    void finish() {
        PreGenMod.LOGGER.info("[PreGen] Sent {} saved chunks to Distant Horizons.", sent);
    }
}
