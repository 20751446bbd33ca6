/*
 * Registers the /pregen command tree and two server lifecycle hooks, and tracks the running
 * pre-generations in RUNS, keyed by dimension. start and resume both go through launch. launch
 * reads a fresh config, builds a DynamicBatchPreGen, turns off batch overlap when the free heap
 * looks too small, and starts it on a daemon thread that removes its own entry when it ends.
 * status and cancel act on every entry in RUNS. On SERVER_STARTED, runs recorded in each level's
 * save file may be relaunched; on SERVER_STOPPING, every run is told to stop and is waited for,
 * within one shared deadline, while the server thread keeps serving tasks.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start: registers /pregen and the server lifecycle hooks, and owns the running
 * pre-generations, at most one per level, each on its own thread.
 */
public final class PreGenMod implements ModInitializer {
    /**
     * Also used by the other pre-generation classes for their log lines.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("UltraFastPregen");

    /** Memory one chunk of a batch takes while it is generated, with its share of the halo. */
    private static final long BYTES_PER_BATCH_CHUNK = 192L * 1024;
    /** Resumes after restarts without a saved batch in between before the run is left alone. */
    private static final int MAX_AUTO_RESUMES = 3;
    /** How long a server stop waits for a run to save the batch it is on. */
    private static final long STOP_WAIT_MILLIS = 60_000;

    /**
     * A concurrent map, because run threads remove their entries while the server thread reads and
     * adds entries.
     */
    private static final Map<ResourceKey<Level>, DynamicBatchPreGen> RUNS = new ConcurrentHashMap<>();

    @Override
    public void onInitialize() {
        // Commands are registered through the callback each time a dispatcher is built, not just
        // once.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
        ServerLifecycleEvents.SERVER_STARTED.register(PreGenMod::resumeAfterRestart);
        ServerLifecycleEvents.SERVER_STOPPING.register(PreGenMod::stopRuns);
        LOGGER.info("[Ultra Fast Pregen] Initialised: /pregen start, status, cancel and resume; settings in {}",
                FabricLoader.getInstance().getConfigDir().resolve(PreGenConfig.FILE_NAME));
    }

    /**
     * The file is read again on each call, so edits take effect at the next start or resume
     * without a restart. A read failure falls back to the field defaults.
     */
    private static PreGenConfig config() {
        try {
            return PreGenConfig.load(FabricLoader.getInstance().getConfigDir());
        } catch (IOException failure) {
            LOGGER.warn("[Ultra Fast Pregen] Could not read the config file; using the defaults", failure);
            return new PreGenConfig();
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every /pregen subcommand needs gamemaster permission; start, cancel and resume also need
        // mayControl, while status does not.
        dispatcher.register(Commands.literal("pregen").requires(Mc::gamemaster)
                .then(Commands.literal("start").requires(PreGenMod::mayControl)
                        .then(startShape("square", ChunkBatchPlan.Shape.SQUARE))
                        .then(startShape("circle", ChunkBatchPlan.Shape.CIRCLE)))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("cancel").requires(PreGenMod::mayControl)
                        .executes(context -> cancel(context.getSource())))
                .then(Commands.literal("resume").requires(PreGenMod::mayControl)
                        .executes(context -> resume(context.getSource()))));
    }

    /** {@code <shape> <size> [<x> <z> [<dimension>]]}; the centre defaults to the spawn. */
    private static LiteralArgumentBuilder<CommandSourceStack> startShape(String name, ChunkBatchPlan.Shape shape) {
        // Sizes below 16 are rejected by the argument type. There are three forms: size alone,
        // size with x and z, and size with x, z and a dimension that takes the rest of the line.
        return Commands.literal(name).then(Commands.argument("size", IntegerArgumentType.integer(16))
                .executes(context -> start(context, shape, false, null))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                .executes(context -> start(context, shape, true, null))
                                .then(Commands.argument("dimension", StringArgumentType.greedyString())
                                        .executes(context -> start(context, shape, true,
                                                StringArgumentType.getString(context, "dimension")))))));
    }

    /** Starting and stopping runs is for the server owner, or the host of a single-player world. */
    private static boolean mayControl(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // The console or server owner passes through Mc.owner. A player passes only as the
        // single-player host.
        return Mc.owner(source) || (player != null && Mc.singleplayerOwner(source.getServer(), player));
    }

    private static int start(CommandContext<CommandSourceStack> context, ChunkBatchPlan.Shape shape,
            boolean centred, String dimension) {
        CommandSourceStack source = context.getSource();
        // Without a dimension argument the source's own level is used. An unknown or unloaded
        // dimension gives null, which is reported below.
        ServerLevel level = dimension == null ? source.getLevel()
                : source.getServer().getLevel(Mc.dimension(dimension.trim()));
        if (level == null) {
            source.sendFailure(Component.literal("Unknown dimension " + dimension));
            return 0;
        }
        BlockPos spawn = Mc.spawn(level);
        // x and z are block coordinates; when they are missing, the level's spawn is the centre.
        int x = centred ? IntegerArgumentType.getInteger(context, "x") : spawn.getX();
        int z = centred ? IntegerArgumentType.getInteger(context, "z") : spawn.getZ();
        // 1 or 0 is the command's result, depending on whether a run was launched.
        return launch(source, level, IntegerArgumentType.getInteger(context, "size"), shape, x, z) ? 1 : 0;
    }

    /** Starts a run of the given area on its own thread, unless one already runs in the level. */
    private static boolean launch(CommandSourceStack source, ServerLevel level, int size,
            ChunkBatchPlan.Shape shape, int centerX, int centerZ) {
        DynamicBatchPreGen running = RUNS.get(level.dimension());
        // An entry whose run has already ended but has not yet removed itself does not block a new
        // start.
        if (running != null && running.isRunning()) {
            reply(source, "A pre-generation already runs in " + Mc.id(level.dimension())
                    + "; /pregen cancel stops it.", true);
            return false;
        }
        PreGenConfig config = config();
        DynamicBatchPreGen run = DynamicBatchPreGen.area(level, size, shape, config.batchSizeBlocks,
                config.threads, centerX, centerZ, feedback(source));
        config.applyTo(run);
        // Estimated chunks per batch: the batch side in chunks plus 4, squared. For example, 256
        // blocks gives 16 + 4 = 20, which is 400 chunks; at 192 KiB each, one batch is about 75
        // MiB.
        long batchChunks = (long) (config.batchSizeBlocks / 16 + 4) * (config.batchSizeBlocks / 16 + 4);
        long batchBytes = batchChunks * BYTES_PER_BATCH_CHUNK;
        Runtime runtime = Runtime.getRuntime();
        // Free heap is the maximum heap minus the bytes in use, where in use is total minus free.
        long freeHeap = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        // Overlapping batches need room for two at once, so with the 256-block example anything
        // under about 150 MiB free runs the batches one at a time.
        if (freeHeap < 2 * batchBytes) {
            run.setOverlapBatches(false);
            LOGGER.info("[Ultra Fast Pregen] {}MB of free heap cannot hold two batches of about {}MB: "
                    + "batches run one at a time.", freeHeap / 1048576, batchBytes / 1048576);
        }
        // The entry is stored before the thread starts, so status sees the run at once and a
        // second start in this level is refused.
        RUNS.put(level.dimension(), run);
        Thread thread = new Thread(() -> {
            try {
                run.start();
            } finally {
                // The two-argument remove deletes the entry only if it still maps to this run, so
                // it cannot drop a newer run in the same level.
                RUNS.remove(level.dimension(), run);
            }
        }, "PreGen-Run");
        // As a daemon thread, the run does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
        reply(source, String.format(Locale.ROOT, "Pre-generating a %s of %d blocks around [%d, %d] in %s.",
                shape.name().toLowerCase(Locale.ROOT), size, centerX, centerZ, Mc.id(level.dimension())), false);
        return true;
    }

    /** Run messages reach a player who started it; the console has them in the log already. */
    private static Consumer<String> feedback(CommandSourceStack source) {
        // With no player behind the source, run messages are discarded.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            return message -> { };
        }
        // Run messages arrive on the run thread, so sending them is posted to the server thread.
        return message -> source.getServer().execute(
                () -> source.sendSuccess(() -> Component.literal(message), false));
    }

    private static void reply(CommandSourceStack source, String message, boolean failure) {
        if (failure) {
            source.sendFailure(Component.literal(message));
        } else {
            // The true flag also broadcasts the success message to other operators, unlike the run
            // feedback.
            source.sendSuccess(() -> Component.literal(message), true);
        }
    }

    private static int status(CommandSourceStack source) {
        // Returns the number of runs, one status line for each, or 0 when none is listed.
        if (RUNS.isEmpty()) {
            reply(source, "No pre-generation is running.", false);
            return 0;
        }
        for (DynamicBatchPreGen run : RUNS.values()) {
            reply(source, String.format(Locale.ROOT,
                    "%s: %s (%.1f%% of the stage) | %.1f%% | %.1f chunks/s | ETA %s | batch %d of %d, %d done"
                            + " | chunks %d of %d",
                    run.getWorldName(), run.getCurrentStageName(), run.getStagePercent(),
                    run.getProgressPercent(), run.getChunksPerSecond(), run.getEstimatedRemainingTime(),
                    run.getCurrentBatchIndex(), run.getTotalBatchesCount(), run.getCompletedBatchesCount(),
                    run.getCompletedChunksCount(), run.getTotalWorldChunks()), false);
        }
        return RUNS.size();
    }

    private static int cancel(CommandSourceStack source) {
        if (RUNS.isEmpty()) {
            reply(source, "Nothing to cancel: no pre-generation is running.", true);
            return 0;
        }
        // Cancels the runs in every level, not just the source's. The result is 1 whatever the
        // count.
        for (DynamicBatchPreGen run : RUNS.values()) {
            run.cancel();
            reply(source, "Cancelling the pre-generation of " + run.getWorldName()
                    + " after the batch it is on.", false);
        }
        return 1;
    }

    /** Starts the last recorded run of the source's level again; saved batches are skipped. */
    private static int resume(CommandSourceStack source) {
        // Only the source's own level is looked up.
        ServerLevel level = source.getLevel();
        PreGenSaveFile.LastRun last;
        try {
            last = PreGenSaveFile.load(level).lastRun();
        } catch (IOException | RuntimeException failure) {
            reply(source, "Could not read the save file: " + failure.getMessage(), true);
            return 0;
        }
        // A run that was recorded as completed is never resumed.
        if (last == null || last.completed()) {
            reply(source, "Nothing to resume in " + Mc.id(level.dimension())
                    + (last == null ? ": no run is recorded." : ": the last run completed."), true);
            return 0;
        }
        // The run is relaunched with its recorded area, but with the batch size and thread count
        // of the current config.
        return launch(source, level, last.size(), last.shape(), last.centerX(), last.centerZ()) ? 1 : 0;
    }

    /**
     * With resume_after_restart, a run that a server stop interrupted starts again, unless it was
     * cancelled or failed, or keeps being resumed without saving a batch.
     */
    private static void resumeAfterRestart(MinecraftServer server) {
        // The setting is read from the config at each server start.
        if (!config().resumeAfterRestart) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            // Each level has its own try, so a failure in one level does not keep the others from
            // resuming.
            try {
                PreGenSaveFile record = PreGenSaveFile.load(level);
                PreGenSaveFile.LastRun last = record.lastRun();
                // A changed seed or a recorded stop means the run is left for the user to decide.
                if (record.seedChanged() || last == null || last.completed() || last.stopped()) {
                    continue;
                }
                // Runs for which countAutoResume answers more than MAX_AUTO_RESUMES are not
                // relaunched automatically, but /pregen resume still works for them.
                if (record.countAutoResume() > MAX_AUTO_RESUMES) {
                    LOGGER.warn("[Ultra Fast Pregen] Not resuming the run in {}: it was resumed {} times "
                            + "without saving a batch. /pregen resume starts it again.",
                            Mc.id(level.dimension()), MAX_AUTO_RESUMES);
                    continue;
                }
                // The record is saved before the launch, so what it holds for this resume is on
                // disk even if the server stops again before a batch is saved.
                record.save();
                LOGGER.info("[Ultra Fast Pregen] Resuming the interrupted run in {} (resume_after_restart)",
                        Mc.id(level.dimension()));
                // The server's own command source has no player, so this run's messages go to the
                // log only.
                launch(server.createCommandSourceStack(), level, last.size(), last.shape(),
                        last.centerX(), last.centerZ());
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("[Ultra Fast Pregen] Could not resume the run in {}", Mc.id(level.dimension()), failure);
            }
        }
    }

    /**
     * Each run saves the batch it is on and ends; after the wait its late work is dropped. This
     * runs on the server thread, which keeps running the tasks the runs wait for meanwhile.
     */
    private static void stopRuns(MinecraftServer server) {
        // All runs are signalled first, so they wind down side by side before any waiting starts.
        for (DynamicBatchPreGen run : RUNS.values()) {
            run.stopForServer();
        }
        // One deadline is shared by all runs, so the whole stop waits at most about 60 seconds,
        // not 60 seconds per run.
        long deadline = System.currentTimeMillis() + STOP_WAIT_MILLIS;
        for (DynamicBatchPreGen run : RUNS.values()) {
            // managedBlock keeps running server-thread tasks while it polls. Without that, a run
            // waiting on the server thread, for example in a submit and join, could not finish.
            server.managedBlock(() -> ended(run) || System.currentTimeMillis() > deadline);
            if (!ended(run)) {
                LOGGER.warn("[Ultra Fast Pregen] The run in {} did not end within {}s of the server stop",
                        run.getWorldName(), STOP_WAIT_MILLIS / 1000);
            }
            // Every run is detached after its wait, whether or not it ended in time.
            run.detach();
        }
    }

    private static boolean ended(DynamicBatchPreGen run) {
        try {
            // A timeout of 0 checks whether the run has ended without waiting.
            return run.awaitEnd(0);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored and the run is treated as ended, so the server stop
            // is not held up.
            return true;
        }
    }
}
