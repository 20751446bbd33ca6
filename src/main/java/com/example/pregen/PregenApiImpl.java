/*
 * Keeps a static list of API listeners and hands them the run's lifecycle and chunk-save events.
 * Each fire method wraps the run in a read-only view and calls every listener in registration
 * order. fire() catches a RuntimeException so the other listeners still run; an Error is not
 * caught. The compatibility declarations pass straight through to WorldgenCompat.
 */
package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRun;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * The public API's side in the mod: its listeners, and the runs' events handed to them. A
 * listener that throws is logged and does not stop the run or the other listeners.
 */
public final class PregenApiImpl {
    /**
     * Copy-on-write: fire() iterates a snapshot, so a listener added during an event is first
     * called on the next one. Adding the same listener twice makes it called twice.
     */
    private static final List<PregenListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * One shared instance returned to every caller of worlds().
     */
    private static final PregenWorlds WORLDS = new PregenWorldsImpl();

    private PregenApiImpl() {
    }

    public static void addListener(PregenListener listener) {
        LISTENERS.add(listener);
    }

    public static void declareCompatibleMixin(String mixinClassName, String modId) {
        WorldgenCompat.declareCompatibleMixin(mixinClassName, modId);
    }

    public static void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }

    public static PregenWorlds worlds() {
        return WORLDS;
    }

    static void fireStart(DynamicBatchPreGen run) {
        // The view reads the run live, so a listener that keeps it sees current values rather than
        // those at the event.
        fire(listener -> listener.onStart(view(run)));
    }

    static void fireProgress(DynamicBatchPreGen run) {
        fire(listener -> listener.onProgress(view(run)));
    }

    static void fireFinish(DynamicBatchPreGen run) {
        fire(listener -> listener.onFinish(view(run)));
    }

    static void fireChunksSaved(ServerLevel level, List<ChunkPos> chunks) {
        // One unmodifiable copy is shared by all listeners, so later changes to the caller's list
        // do not reach them and no listener can alter what the next one sees.
        List<ChunkPos> saved = List.copyOf(chunks);
        fire(listener -> listener.onChunksSaved(level, saved));
    }

    private static void fire(Consumer<PregenListener> event) {
        for (PregenListener listener : LISTENERS) {
            try {
                event.accept(listener);
            } catch (RuntimeException failure) {
                PreGenMod.LOGGER.warn("[Ultra Fast Pregen] A pre-generation listener failed", failure);
            }
        }
    }

    private static PregenRun view(DynamicBatchPreGen run) {
        // Only getters are exposed, so listeners cannot drive the run through this object.
        return new PregenRun() {
            @Override
            public String dimension() {
                return run.getWorldName();
            }

            @Override
            public int sizeBlocks() {
                return run.getSizeBlocks();
            }

            @Override
            public int centerX() {
                return run.getCenterX();
            }

            @Override
            public int centerZ() {
                return run.getCenterZ();
            }

            @Override
            public double progressPercent() {
                return run.getProgressPercent();
            }

            @Override
            public int chunksDone() {
                return run.getCompletedChunksCount();
            }

            @Override
            public int chunksTotal() {
                return run.getTotalWorldChunks();
            }

            @Override
            public boolean completed() {
                return run.isCompleted();
            }

            @Override
            public boolean failed() {
                return run.hasFailed();
            }
        };
    }
}
