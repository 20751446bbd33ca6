package io.github.pongsapat3791.ultrafastpregen.api;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Told of each run's start, progress and end, and of the chunks each batch saved. */
public interface PregenListener {
    default void onStart(PregenRun run) {
    }

    default void onProgress(PregenRun run) {
    }

    default void onFinish(PregenRun run) {
    }

    /** Fully generated chunks just written to the level's region files, told on the thread that wrote them. */
    default void onChunksSaved(ServerLevel level, List<ChunkPos> chunks) {
    }
}
