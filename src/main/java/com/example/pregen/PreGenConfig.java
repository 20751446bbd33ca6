/*
 * Loads the mod's settings from a key=value properties file, and feeds the run-level ones into a
 * DynamicBatchPreGen. load writes the commented defaults when the file is missing, then parses
 * every key. It uses three helpers: flag for booleans, number for clamped integers and choice for
 * enum names. Each field starts at its default, so a key that is absent or cannot be parsed keeps
 * that value, with the one exception of booleans described at flag. applyTo passes on everything
 * except the batch size, the thread count and resume_after_restart, which callers read from the
 * fields directly.
 */
package com.example.pregen;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * The mod's settings, read from a plain key=value file in the config folder. A missing file is
 * written with the defaults and their explanations; a missing or unreadable value keeps its
 * default.
 */
final class PreGenConfig {
    /**
     * The property value is matched to a constant by choice, ignoring case.
     */
    enum TerrainPipeline { AUTO, FUSED, VANILLA }

    enum Depth { FULL, FEATURES, TERRAIN }

    static final String FILE_NAME = "ultrafastpregen.properties";

    /**
     * Each initializer is the default that load falls back to.
     */
    TerrainPipeline terrainPipeline = TerrainPipeline.AUTO;
    boolean parallelSteps = true;
    /** parallel_features=always: features on every thread even when other mods keep state there. */
    boolean alwaysParallelFeatures;
    boolean skipExistingChunks = true;
    boolean lodExport = true;
    boolean resumeAfterRestart;
    Depth depth = Depth.FULL;
    boolean regenerateRecorded;
    boolean releaseMemoryEachBatch = true;
    boolean profiling;
    int batchSizeBlocks = 256;
    /**
     * Defaults to the processor count, at least 1. The same value is written into a newly created
     * file through the %d in DEFAULTS.
     */
    int threads = Math.max(1, Runtime.getRuntime().availableProcessors());

    /**
     * A text block used as a format string: its single %d takes the default thread count when the
     * file is first written.
     */
    private static final String DEFAULTS = """
            # Ultra Fast Pregen settings. Changes apply to the next /pregen start.
            # auto: the fused terrain fast path unless another mod changes the steps it replaces;
            # fused: always the fast path; vanilla: Minecraft's per-status path.
            terrain_pipeline=auto
            # Structures, caves and features on all worker threads (false: one chunk at a time).
            parallel_steps=true
            # auto: features one chunk at a time when other mods keep state in feature placement;
            # always: on all threads anyway (those mods' features may land elsewhere).
            parallel_features=auto
            # true: chunks that already exist (stored or loaded) are kept; false: regenerated.
            skip_existing_chunks=true
            # Send each saved chunk to installed level-of-detail mods.
            lod_export=true
            # Continue an interrupted run by itself when the server starts again.
            resume_after_restart=false
            # full: finished chunks with light and mobs; features: up to features; terrain: up to caves.
            depth=full
            # Regenerate chunks the save file records as done by earlier runs.
            regenerate_recorded_chunks=false
            # Run a garbage collection after each batch and log the heap.
            release_memory_each_batch=true
            # Write a profile of the run to the server folder.
            profiling=false
            # Default batch size in blocks, and worker threads.
            batch_size=256
            threads=%d
            """;

    /** Reads {@code configDir/FILE_NAME}, writing it with the defaults first when it is missing. */
    static PreGenConfig load(Path configDir) throws IOException {
        Path file = configDir.resolve(FILE_NAME);
        PreGenConfig config = new PreGenConfig();
        // The defaults file is written only when none exists, so the user's edits are never
        // overwritten. createDirectories covers a config folder that does not exist yet.
        if (!Files.exists(file)) {
            Files.createDirectories(configDir);
            // Locale.ROOT keeps the formatted thread count in plain ASCII digits whatever the
            // server's locale.
            Files.writeString(file, String.format(Locale.ROOT, DEFAULTS, config.threads));
        }
        Properties values = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            // Properties.load reads key=value lines and skips the # comment lines of the defaults.
            values.load(in);
        }
        config.terrainPipeline = choice(values, "terrain_pipeline", TerrainPipeline.class, config.terrainPipeline);
        config.parallelSteps = flag(values, "parallel_steps", config.parallelSteps);
        // Only "always", in any case, turns this on. Auto, a typo or a missing key all give false.
        config.alwaysParallelFeatures = "always".equalsIgnoreCase(values.getProperty("parallel_features", "auto").trim());
        config.skipExistingChunks = flag(values, "skip_existing_chunks", config.skipExistingChunks);
        config.lodExport = flag(values, "lod_export", config.lodExport);
        config.resumeAfterRestart = flag(values, "resume_after_restart", config.resumeAfterRestart);
        config.depth = choice(values, "depth", Depth.class, config.depth);
        config.regenerateRecorded = flag(values, "regenerate_recorded_chunks", config.regenerateRecorded);
        config.releaseMemoryEachBatch = flag(values, "release_memory_each_batch", config.releaseMemoryEachBatch);
        config.profiling = flag(values, "profiling", config.profiling);
        // For example, batch_size=8 is raised to the minimum of 16, while a missing key or "abc"
        // keeps 256.
        config.batchSizeBlocks = number(values, "batch_size", config.batchSizeBlocks, 16);
        config.threads = number(values, "threads", config.threads, 1);
        return config;
    }

    /**
     * Unlike number and choice, an unparseable value does not keep the default here.
     */
    private static boolean flag(Properties values, String key, boolean fallback) {
        String value = values.getProperty(key);
        // Boolean.parseBoolean gives true only for "true" in any case. So "yes" or "1" yields
        // false even when the default is true.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * A missing key is read as "", which parseInt rejects, so it lands in the fallback along with
     * any non-numeric text. Parsed values below min are raised to min.
     */
    private static int number(Properties values, String key, int fallback, int min) {
        try {
            return Math.max(min, Integer.parseInt(values.getProperty(key, "").trim()));
        } catch (NumberFormatException unset) {
            return fallback;
        }
    }

    private static <E extends Enum<E>> E choice(Properties values, String key, Class<E> type, E fallback) {
        try {
            // The value is upper-cased so that "fused" or "Vanilla" match. An empty or unknown
            // name makes valueOf throw IllegalArgumentException, which keeps the fallback.
            return Enum.valueOf(type, values.getProperty(key, "").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }

    /** Feeds every setting that a run takes to {@code run}. */
    void applyTo(DynamicBatchPreGen run) {
        run.setTerrainPipeline(terrainPipeline);
        run.setParallelSteps(parallelSteps);
        run.setAlwaysParallelFeatures(alwaysParallelFeatures);
        run.setSkipExistingChunks(skipExistingChunks);
        run.setLodExport(lodExport);
        run.setDepth(depth);
        run.setRegenerateRecorded(regenerateRecorded);
        run.setReleaseMemoryEachBatch(releaseMemoryEachBatch);
        // Profiling is only ever switched on here; a false setting leaves the run as it was
        // created.
        if (profiling) {
            run.enableProfiling();
        }
    }
}
