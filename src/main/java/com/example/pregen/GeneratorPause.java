package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.ChunkyProvider;

/**
 * Pauses other installed pre-generators' running tasks while a run goes, and continues them after.
 * The one known is Chunky, through its API, world by world.
 */
final class GeneratorPause {
    private final List<String> pausedWorlds = new ArrayList<>();

    /** Pauses what runs and returns its names. */
    synchronized List<String> pause() {
        List<String> names = new ArrayList<>();
        // Chunky's classes are touched only once it is known to be installed; it runs while the
        // server does.
        Chunky chunky = FabricLoader.getInstance().isModLoaded("chunky") ? running() : null;
        if (chunky != null) {
            // Its API names no tasks; its tasks are kept by world.
            for (String world : List.copyOf(chunky.getGenerationTasks().keySet())) {
                if (chunky.getApi().isRunning(world) && chunky.getApi().pauseTask(world)) {
                    pausedWorlds.add(world);
                    names.add("Chunky's task in " + world);
                }
            }
        }
        return names;
    }

    /** Continues what {@link #pause} paused. */
    synchronized void resume() {
        Chunky chunky = pausedWorlds.isEmpty() ? null : running();
        for (String world : pausedWorlds) {
            if (chunky == null || !chunky.getApi().continueTask(world)) {
                PreGenMod.LOGGER.warn("[PreGen] Chunky did not continue its task in {}", world);
            }
        }
        pausedWorlds.clear();
    }

    private static Chunky running() {
        try {
            return ChunkyProvider.get();
        } catch (IllegalStateException notLoaded) {
            return null;
        }
    }
}
