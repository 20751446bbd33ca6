/*
 * Pre-generates a square or circular area of a server level one tile at a time. Each tile goes
 * through structure, terrain, carver, feature, lighting, spawn and save stages on a worker pool,
 * and progress goes to a callback, the log and a boss bar. start runs the whole job on the calling
 * thread: it opens the save record, reads which chunks are already stored, then walks the tiles,
 * skipping tiles that are already done and generating the rest. When batches overlap, finishBatch
 * (light, spawn, encode, write) runs for one tile on a single tail thread while generateBatch
 * builds the next tile, and the head waits for that tail after its carver stage, before it touches
 * seam state. Feature writes that cross tile edges go through SeamWrites; a failing batch or tail
 * switches the rest of the run to a slower safe mode and the batch is repeated.
 */
package com.example.pregen;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.FastNoiseFill;
import com.example.pregen.terrain.SurfaceBiomes;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LightEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is used once: a second start call is refused, and start's finally shuts down the
 * worker pool and the tail thread.
 */
public class DynamicBatchPreGen {
    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenEngine");

    private final ServerLevel level;
    //  in blocks
    private final int worldSizeBlocks;
    /**
     * Edge length of one tile in blocks. The first public constructor derives it from batchK by
     * multiplying by 1000 with Math.multiplyExact, so an overflowing value throws instead of
     * wrapping.
     */
    private final int batchSizeBlocks;
    private final int parallelThreads;
    /**
     * Runs the head stages of every batch. tailPool, taken from its urgent() view, is the executor
     * that finishBatch hands lighting, spawning and encoding to.
     */
    private final PriorityWorkerPool workerPool;
    private final ExecutorService tailPool;
    private final Consumer<String> progressCallback;
    private final ChunkBatchPlan batchPlan;
    private final int centerX;
    private final int centerZ;
    /**
     * Compare-and-set guard that lets only the first start call run.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * At most one boss bar refresh is queued on the server thread at a time; updateBossBar drops
     * calls while this is set, and the queued task clears it in its finally.
     */
    private final AtomicBoolean bossBarPending = new AtomicBoolean();
    /**
     * Time of the ticker's last boss bar refresh; the ticker refreshes the bar at most once per
     * second even though it fires every 250 ms.
     */
    private final AtomicLong lastBossBarAt = new AtomicLong();
    /**
     * Created lazily and only read or changed inside tasks that updateBossBar and hideBossBar post
     * to the server thread.
     */
    private ServerBossEvent bossBar;
    private volatile boolean profiling;
    private volatile PreGenConfig.TerrainPipeline terrainPipeline = PreGenConfig.TerrainPipeline.AUTO;
    private volatile boolean parallelSteps = true;
    /**
     * Worked out once in start from parallelSteps, the list of feature placement mixins and
     * alwaysParallelFeatures, before any batch reads it; each grid then gets it unless safe mode
     * is on.
     */
    private boolean parallelFeatures = true;
    private volatile boolean alwaysParallelFeatures;
    private volatile boolean releaseMemoryEachBatch = true;

    private volatile boolean skipExistingChunks;
    private volatile PreGenConfig.Depth depth = PreGenConfig.Depth.FULL;

    private volatile boolean regenerateRecorded;
    /**
     * Snapshot of which chunks were stored (full, featured, present) when findStoredChunks last
     * ran. The ring, continue, stays and read-back decisions all consult this snapshot, not the
     * live disk; redoTail refreshes it.
     */
    private WorldChunkIO.StoredChunks storedAtStart = WorldChunkIO.StoredChunks.NONE;
    private final SeamWrites seams = new SeamWrites();
    /**
     * Read from system properties once, when the class loads. edgeRing only turns on ring coverage
     * when depth is FULL and SeamWrites allows both seam writes and joining stored chunks.
     */
    static volatile boolean edgeRing = Boolean.parseBoolean(System.getProperty("fastpregen.edgeRing", "true"));
    static volatile boolean continueFeatured = Boolean.parseBoolean(System.getProperty("fastpregen.continueFeatured", "true"));
    static volatile boolean seamRelight = Boolean.parseBoolean(System.getProperty("fastpregen.seamRelight", "true"));
    /**
     * Ring chunks to generate for the tile about to be generated. start sets it before
     * generateBatch reads it, and redoTail swaps it for the failed tile's ring and then restores
     * it.
     */
    private LongSet currentRing = LongSets.EMPTY_SET;

    /**
     * Counts skipped batches whose chunks all existed but were not all recorded in the save file
     * as generated by this tool.
     */
    private volatile int existingBatches;

    private final AtomicInteger writtenChunks = new AtomicInteger();
    private final AtomicInteger keptExistingChunks = new AtomicInteger();
    private WorldChunkIO chunkIO;
    private LodExport lodExport;
    private volatile boolean lodExportEnabled = true;
    private final GeneratorPause otherGenerators = new GeneratorPause();
    private boolean fusedTerrain;
    /**
     * Future of the latest disk write. Border, ring and merge writes are chained onto it with
     * thenCombine, so waiting on it waits for all of them.
     */
    private volatile CompletableFuture<WorldChunkIO.WriteResult> pendingWrite;
    private volatile boolean overlapBatches = Boolean.parseBoolean(System.getProperty("fastpregen.overlapBatches", "true"));
    /**
     * Single-thread executor created on first use by startTail. Having one thread means at most
     * one tail runs at any time.
     */
    private ExecutorService tailExecutor;
    /**
     * Starts out completed so the first awaitTail returns at once.
     */
    private volatile CompletableFuture<Void> pendingTail = CompletableFuture.completedFuture(null);
    /**
     * The tail behind pendingTail. awaitTail wraps a failure of pendingTail in a TailFailure that
     * carries this tail, so it can be generated again.
     */
    private volatile BatchTail runningTail;
    /**
     * Guards completedChunksCount, completedBatchesCount and a tail's finished flag together, so
     * startStage reads a baseChunks that counts a finishing tail's tile exactly once.
     */
    private final Object progressLock = new Object();
    /**
     * Live progress of the latest write; awaitPendingWrites shows it in the stage name while it
     * waits.
     */
    private volatile WorldChunkIO.WriteResult pendingWriteResult;

    
    private volatile boolean isRunning = true;
    private volatile boolean isCancelled = false;
    private volatile boolean serverStopping = false;
    private volatile boolean detached = false;
    /**
     * Counted down at the very end of start's finally, so awaitEnd returns only after shutdown and
     * bookkeeping are over.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    /**
     * Once set, it is never cleared: later grids run without fused terrain, parallel steps or
     * parallel features, and generateWithFallback no longer retries.
     */
    private volatile boolean safeMode;
    /**
     * Seam writes the batch in work has consumed with take, kept so putBackTaken can return them
     * before the batch is generated again.
     */
    private Map<Long, List<SeamWrites.Write>> takenThisBatch = new HashMap<>();
    /**
     * Set in generateBatch once chunks are marked handled and halo writes are routed; after that,
     * generateWithFallback rethrows instead of retrying, because seam state has already changed.
     */
    private boolean seamsCommitted;

    /**
     * Test hook run on a worker just before the feature stage (unless in safe mode) with the batch
     * index; an exception it throws takes the same path as a worker failure.
     */
    static volatile IntConsumer testFailureBeforeFeatures;
    /**
     * Test hook run in finishBatch before anything is applied or written; by default it comes from
     * a system property.
     */
    static volatile IntConsumer testFailureInTail = tailFailureFromProperty();

    /**
     * Returns null when the property is absent. Otherwise the hook throws only for the batch whose
     * index equals the property, and only the first time, since the AtomicBoolean flips once; the
     * repeated batch then passes.
     */
    private static IntConsumer tailFailureFromProperty() {
        Integer batch = Integer.getInteger("ultrafastpregen.test.failTail");
        if (batch == null) {
            return null;
        }
        AtomicBoolean thrown = new AtomicBoolean();
        return index -> {
            if (index == batch && thrown.compareAndSet(false, true)) {
                throw new IllegalStateException("injected by -Dultrafastpregen.test.failTail=" + batch);
            }
        };
    }
    
    /**
     * Counts every planned batch the tile loop reaches, skipped ones included, starting at 1;
     * tiles that are not batches are not counted.
     */
    private volatile int currentBatchIndex = 0;
    private volatile int completedBatchesCount = 0;

    private volatile String currentStageName = "Queued";
    private volatile int currentMinX = 0;
    private volatile int currentMinZ = 0;

    private volatile long totalStartTime = System.currentTimeMillis();
    private volatile long totalEndTime = 0;
    /**
     * Chunks of batches that finished or were skipped, each counted as the tile's areaChunks;
     * in-flight work is estimated separately by getProgressPercent.
     */
    private volatile int completedChunksCount = 0;

    /**
     * Progress of one stage, as the count of chunks done out of a total. baseChunks, tileChunks
     * and phase let getProgressPercent place the stage within the whole run.
     */
    private static final class StageProgress {
        final String name;
        final int total;
        final long startedAt = System.currentTimeMillis();
        final AtomicInteger done = new AtomicInteger();
        volatile long endedAt;

        /**
         * Finished chunks when the stage began, plus the whole tile of a tail still running beside
         * it.
         */
        int baseChunks;
        int tileChunks;
        /**
         * Position of this stage among the PROGRESS_PHASES equal shares of a batch.
         */
        int phase;

        /**
         * Unfinished tail that was running when the stage began; its missing part is subtracted
         * from the estimate.
         */
        BatchTail overlappedTail;

        StageProgress(String name, int total) {
            this.name = name;
            this.total = total;
        }

        long elapsedMillis() {
            // Never less than 1 ms, so speed never divides by zero; it stops growing once endedAt
            // is set.
            return Math.max(1, (endedAt == 0 ? System.currentTimeMillis() : endedAt) - startedAt);
        }

        double percent() {
            // Capped at 100 because endStage sets done to total; a total of 0 gives 0.
            return total > 0 ? Math.min(100.0, done.get() * 100.0 / total) : 0.0;
        }

        double speed() {
            return done.get() * 1000.0 / elapsedMillis();
        }
    }

    private volatile StageProgress activeStage = new StageProgress("Queued", 0);

    /**
     * A batch's share of progress is split into seven equal phases: structures, terrain, carvers,
     * features, lighting, spawning and encoding. For example, a 1024-chunk tile halfway through
     * its third phase (phase 2) adds 1024 × 2.5 / 7 ≈ 366 chunks to the estimate.
     */
    private static final int PROGRESS_PHASES = 7;

    /**
     * Everything finishBatch needs from a generated tile. The grid belongs to it from hand-over on
     * and is disposed at the end of finishBatch.
     */
    private static final class BatchTail {
        final int index;
        final int total;
        final ChunkBatchPlan.Tile tile;
        final InMemoryChunkGrid grid;
        final LongSet done;
        final long startedAt;
        final List<WorldChunkIO.EncodedChunk> partGenerated;
        final Map<Long, List<SeamWrites.Write>> intoSaved;
        LongSet ring = LongSets.EMPTY_SET;
        final String headTimes;
        final String terrainDiagnostics;
        final String featureDiagnostics;
        /**
         * Value of currentPhase at hand-over, so the tail's stages continue the head's phase
         * numbering.
         */
        final int firstPhase;
        volatile StageProgress stage;
        volatile boolean finished;
        /**
         * Set just before the tail submits its writes; from then on redoTail rethrows instead of
         * generating the batch again.
         */
        volatile boolean writesQueued;
        /**
         * Future returned by grid.dispose; redoTail waits on it before it repeats the batch.
         */
        volatile CompletableFuture<Void> lightReleased;

        BatchTail(int index, int total, ChunkBatchPlan.Tile tile, InMemoryChunkGrid grid, LongSet done, long startedAt,
                  List<WorldChunkIO.EncodedChunk> partGenerated, Map<Long, List<SeamWrites.Write>> intoSaved,
                  String headTimes, String terrainDiagnostics, String featureDiagnostics, int firstPhase) {
            this.index = index;
            this.total = total;
            this.tile = tile;
            this.grid = grid;
            this.done = done;
            this.startedAt = startedAt;
            this.partGenerated = partGenerated;
            this.intoSaved = intoSaved;
            this.headTimes = headTimes;
            this.terrainDiagnostics = terrainDiagnostics;
            this.featureDiagnostics = featureDiagnostics;
            this.firstPhase = firstPhase;
        }

        /**
         * Fraction of the tail's tile that is done. Before its first tail stage it is
         * firstPhase/7, for example 4/7 ≈ 0.57; afterwards it is the stage's phase plus that
         * stage's own progress, over 7.
         */
        double fraction() {
            StageProgress current = stage;
            if (current == null) {
                return firstPhase / (double) PROGRESS_PHASES;
            }
            return (current.phase + (current.endedAt != 0 ? 1.0 : current.percent() / 100.0)) / PROGRESS_PHASES;
        }
    }

    /**
     * Carries the failed tail so generateWithFallback, awaitTailOrRedo and processBatch can pass
     * it to redoTail.
     */
    private static final class TailFailure extends IllegalStateException {
        final BatchTail tail;

        TailFailure(BatchTail tail, Throwable cause) {
            super("Lighting or saving batch " + tail.index + " failed", cause);
            this.tail = tail;
        }
    }

    /**
     * Area chunks of the tile in work; startStage copies it into each stage.
     */
    private volatile int currentTileChunks;
    /**
     * Next phase number startStage hands out; generateBatch resets it to 0 for each batch.
     */
    private int currentPhase;

    private volatile boolean generationCompleted = false;

    /**
     * Set on cancellation or failure; the boss bar shows it in place of live progress and turns
     * yellow, or red when failed.
     */
    private volatile String stoppedMessage;

    private volatile boolean failed;

    /**
     * Minimum gap between unforced progress log lines.
     */
    private static final long PROGRESS_LOG_INTERVAL_MS = 3000;
    private final AtomicLong lastProgressLogAt = new AtomicLong();
    private ScheduledExecutorService progressTicker;

    private volatile PreGenSaveFile saveFile;
    private volatile int resumedChunks;
    private volatile int resumedBatches;

    /**
     * Times of the head's stages for the batch in work. An overlapped tail copies them into its
     * own builder as headTimes, because the next head clears this one.
     */
    private final StringBuilder stageTimes = new StringBuilder();
    private String featureDiagnostics = "";
    private String terrainDiagnostics = "";
    /**
     * FastNoiseFill counters when start began, so logCellSkipping reports only this run's
     * difference.
     */
    private long[] cellsAtStart;
    private long[] deepSurfaceAtStart;

    /**
     * worldK and batchK are in thousands of blocks and the area is centred on block 0,0; for
     * example, 10 and 1 give a 10000-block square with 1000-block tiles. Both multiplications
     * throw ArithmeticException on int overflow.
     */
    public DynamicBatchPreGen(ServerLevel level, int worldK, int batchK, int parallelThreads, Consumer<String> progressCallback) {
        this(level, worldK, Math.multiplyExact(batchK, 1000), parallelThreads, 0, 0, progressCallback);
    }

    /**
     * The world size is in thousands of blocks but the batch size in blocks; the shape is always a
     * square.
     */
    public DynamicBatchPreGen(ServerLevel level, int worldK, int batchSizeBlocks, int parallelThreads, int centerX, int centerZ, Consumer<String> progressCallback) {
        this(level, new Area(Math.multiplyExact(worldK, 1000), centerX, centerZ, ChunkBatchPlan.Shape.SQUARE),
                batchSizeBlocks, parallelThreads, progressCallback);
    }

    /**
     * Like the constructors, but every size is in blocks.
     */
    static DynamicBatchPreGen square(ServerLevel level, int sizeBlocks, int batchSizeBlocks,
                                     int parallelThreads, int centerX, int centerZ, Consumer<String> progressCallback) {
        return area(level, sizeBlocks, ChunkBatchPlan.Shape.SQUARE, batchSizeBlocks, parallelThreads,
                centerX, centerZ, progressCallback);
    }

    /**
     * Sizes are in blocks; the shape picks a square or a circle whose diameter is sizeBlocks.
     */
    static DynamicBatchPreGen area(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape,
                                   int batchSizeBlocks, int parallelThreads, int centerX, int centerZ,
                                   Consumer<String> progressCallback) {
        return new DynamicBatchPreGen(level, new Area(sizeBlocks, centerX, centerZ, shape),
                batchSizeBlocks, parallelThreads, progressCallback);
    }

    private record Area(int sizeBlocks, int centerX, int centerZ, ChunkBatchPlan.Shape shape) {
    }

    /**
     * Builds the batch plan and the worker pool; worker threads are daemons one step below normal
     * priority, named with a counter starting at 1.
     */
    private DynamicBatchPreGen(ServerLevel level, Area area, int batchSizeBlocks, int parallelThreads,
                               Consumer<String> progressCallback) {
        this.level = level;
        this.centerX = area.centerX();
        this.centerZ = area.centerZ();
        this.worldSizeBlocks = area.sizeBlocks();
        this.batchSizeBlocks = batchSizeBlocks;
        this.parallelThreads = parallelThreads;
        this.batchPlan = new ChunkBatchPlan(worldSizeBlocks, batchSizeBlocks, centerX, centerZ, area.shape());
        this.workerPool = new PriorityWorkerPool(parallelThreads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new InMemoryChunkGrid.WorkerThread(r, "PreGen-Worker-" + count.getAndIncrement());
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
        this.tailPool = workerPool.urgent();
        // A null callback becomes a no-op so log can call it without a check.
        this.progressCallback = progressCallback != null ? progressCallback : msg -> {};
    }
    /**
     * Only sets the flag. The tile loop checks it before each tile, so the batch in work still
     * finishes and is saved; the last tail then skips its per-batch memory release.
     */
    public void cancel() {
        this.isCancelled = true;
    }

    /**
     * Also makes dropBatchIfServerStopping throw between head stages, and stops boss bar updates
     * and the final memory release.
     */
    void stopForServer() {
        this.serverStopping = true;
        this.isCancelled = true;
    }

    /**
     * A detached run throws at the tail's next check, and writeSaveFile stops writing the record.
     */
    void detach() {
        this.detached = true;
    }

    /**
     * True when start's finally finished within the time.
     */
    boolean awaitEnd(long millis) throws InterruptedException {
        return ended.await(millis, TimeUnit.MILLISECONDS);
    }

    public void setOverlapBatches(boolean overlap) {
        this.overlapBatches = overlap;
    }

    void setTerrainPipeline(PreGenConfig.TerrainPipeline pipeline) {
        this.terrainPipeline = pipeline;
    }

    void setReleaseMemoryEachBatch(boolean release) {
        this.releaseMemoryEachBatch = release;
    }

    void setLodExport(boolean send) {
        this.lodExportEnabled = send;
    }

    void setDepth(PreGenConfig.Depth depth) {
        this.depth = depth;
    }

    /**
     * TERRAIN and FEATURES depths save chunks part-generated and skip lighting and spawning.
     */
    private boolean stopsEarly() {
        return depth != PreGenConfig.Depth.FULL;
    }

    /**
     * Lowest status a stored chunk must have to count as existing at this depth; for FULL, null is
     * what findStoredInRegions receives.
     */
    private ChunkStatus completeFrom() {
        return switch (depth) {
            case FULL -> null;
            case FEATURES -> ChunkStatus.FEATURES;
            case TERRAIN -> ChunkStatus.CARVERS;
        };
    }

    /** Labels a stage with its number out of the stages the chosen depth runs. */
    private String stage(int stage, String name) {
        // FULL runs six numbered stages, FEATURES four and TERRAIN three; the saving step is not
        // numbered.
        int total = switch (depth) {
            case FULL -> 6;
            case FEATURES -> 4;
            case TERRAIN -> 3;
        };
        return "Stage " + stage + "/" + total + ": " + name;
    }

    void setSkipExistingChunks(boolean skip) {
        this.skipExistingChunks = skip;
    }

    void setRegenerateRecorded(boolean regenerate) {
        this.regenerateRecorded = regenerate;
    }

    void setParallelSteps(boolean parallel) {
        this.parallelSteps = parallel;
    }

    void setAlwaysParallelFeatures(boolean always) {
        this.alwaysParallelFeatures = always;
    }

    public void enableProfiling() {
        this.profiling = true;
    }
    public boolean isRunning() {
        return isRunning;
    }
    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }
    public int getCompletedBatchesCount() {
        return completedBatchesCount;
    }
    public int getTotalBatchesCount() {
        return batchPlan.totalBatches();
    }
    public String getCurrentStageName() {
        return currentStageName;
    }

    /**
     * Returns "-" when there is no level.
     */
    public String getWorldName() {
        return level != null ? Mc.id(level.dimension()) : "-";
    }
    public int getCenterX() { return centerX; }

    public int getSizeBlocks() { return worldSizeBlocks; }

    ChunkBatchPlan.Shape getShape() { return batchPlan.shape(); }

    ServerLevel getLevel() { return level; }

    /**
     * Whole batches skipped from the record plus chunks kept because they already existed.
     */
    public int getKeptChunksCount() { return resumedChunks + keptExistingChunks.get(); }

    public boolean isCompleted() { return generationCompleted; }

    public boolean hasFailed() { return failed; }

    public int getCenterZ() { return centerZ; }

    public int getCurrentMinX() { return currentMinX; }

    public int getCurrentMinZ() { return currentMinZ; }

    public int getCompletedChunksCount() {
        return completedChunksCount;
    }
    public int getTotalWorldChunks() {
        return batchPlan.totalChunks();
    }

    /**
     * Counts finished batches only; with an area of zero chunks the division gives NaN.
     */
    public double getOverallPercent() {
        return completedChunksCount * 100.0 / getTotalWorldChunks();
    }
    /**
     * Blends finished batches with an estimate of the batch in flight, and stays at or below 99.9
     * until the run is marked complete.
     */
    public double getProgressPercent() {
        if (generationCompleted) {
            return 100.0;
        }
        StageProgress stage = activeStage;
        double inFlight = 0.0;
        if (stage.tileChunks > 0) {
            // For example, with 5000 finished chunks, a 1024-chunk tile and the lighting phase (4)
            // at 50%, the estimate is 5000 + 1024 × 4.5 / 7 ≈ 5658 chunks.
            inFlight = stage.baseChunks
                    + stage.tileChunks * (stage.phase + (stage.endedAt != 0 ? 1.0 : stage.percent() / 100.0)) / PROGRESS_PHASES;
            BatchTail tail = stage.overlappedTail;
            if (tail != null && !tail.finished) {
                // baseChunks counted the overlapped tail's whole tile, so its unfinished part
                // comes off; at a fraction of 4/7 on 1024 chunks that is about 439.
                inFlight -= batchPlan.areaChunks(tail.tile) * (1.0 - tail.fraction());
            }
        }
        // Never shows less than the finished batches.
        return Math.min(99.9, Math.max(completedChunksCount, inFlight) * 100.0 / getTotalWorldChunks());
    }

    private String progressMessage() {
        return String.format("[Ultra Fast Pregen] Progress: %.1f%% | Speed: %.1f chunks/s | ETA: %s",
                getProgressPercent(), getChunksPerSecond(), getEstimatedRemainingTime());
    }

    private void reportProgress() {
        reportProgress(false);
    }

    /**
     * Unforced calls log at most once per interval; the compare-and-set lets only one of several
     * racing threads through. The very first call (last is 0) logs at once, and forced calls reset
     * the clock.
     */
    private void reportProgress(boolean force) {
        long now = System.currentTimeMillis();
        if (force) {
            lastProgressLogAt.set(now);
        } else {
            long last = lastProgressLogAt.get();
            if (last != 0 && now - last < PROGRESS_LOG_INTERVAL_MS) {
                return;
            }
            if (!lastProgressLogAt.compareAndSet(last, now)) {
                return;
            }
        }
        log(progressMessage());
        PregenApiImpl.fireProgress(this);
    }

    /**
     * Fires every 250 ms on a daemon thread and stops doing work once the run has ended.
     * RuntimeExceptions are caught because an escaping exception would cancel every later run of
     * scheduleAtFixedRate.
     */
    private void startProgressTicker() {
        progressTicker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PreGen-Progress");
            thread.setDaemon(true);
            return thread;
        });
        progressTicker.scheduleAtFixedRate(() -> {
            try {
                if (!isRunning || generationCompleted) {
                    return;
                }
                reportProgress();
                long now = System.currentTimeMillis();
                long last = lastBossBarAt.get();
                if (now - last >= 1000L && lastBossBarAt.compareAndSet(last, now)) {
                    updateBossBar();
                }
            } catch (RuntimeException failure) {
                LOGGER.warn("[PreGen] Progress report failed", failure);
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
    }
    public int getStageDoneChunks() {
        return activeStage.done.get();
    }
    public int getStageTotalChunks() {
        return activeStage.total;
    }


    public double getStagePercent() {
        return activeStage.percent();
    }
    public double getStageChunksPerSecond() {
        return activeStage.speed();
    }

    /**
     * Finished chunks plus the fraction of the batch in flight, in chunk units.
     */
    private double progressedChunks() {
        return Math.max(completedChunksCount, getProgressPercent() / 100.0 * getTotalWorldChunks());
    }

    /**
     * Leaves out chunks kept from earlier runs so speed and ETA reflect only this run's work;
     * never below zero.
     */
    private double generatedChunks() {
        return Math.max(0.0, progressedChunks() - resumedChunks);
    }

    public int getResumedChunksCount() { return resumedChunks; }

    public int getResumedBatchesCount() { return resumedBatches; }
    /**
     * Returns 0 before any time has passed.
     */
    public double getRealtimeChunksPerSecond() {
        long elapsed = getElapsedMillis();
        return elapsed > 0 ? generatedChunks() * 1000.0 / elapsed : 0.0;
    }
    /**
     * Counts up to totalEndTime once set, otherwise up to now.
     */
    public long getElapsedMillis() {
        long endedAt = totalEndTime;
        return Math.max(0, (endedAt == 0 ? System.currentTimeMillis() : endedAt) - totalStartTime);
    }
    public String getEstimatedRemainingTime() {
        if (completedChunksCount == getTotalWorldChunks()) {
            return "0s";
        }
        if (!isRunning) {
            return "--";
        }
        long millis = getEstimatedRemainingMillis();
        return millis < 0 ? "Calculating..." : formatDuration(millis);
    }
    
    /**
     * Returns -1 while unknown: when stopped, when nothing has been generated yet, or during the
     * first 3 s. Example: 3000 remaining chunks after 1000 generated in 60 s gives 3000 × 60000 /
     * 1000 = 180000 ms.
     */
    public long getEstimatedRemainingMillis() {
        if (completedChunksCount == getTotalWorldChunks()) {
            return 0;
        }
        if (!isRunning) {
            return -1;
        }
        
        long elapsed = getElapsedMillis();
        double generated = generatedChunks();
        if (generated <= 0.0 || elapsed < 3000) { // Wait 3 seconds of generation before making an estimate
            return -1;
        }
        
        double remainingChunks = getTotalWorldChunks() - progressedChunks();
        
        return (long) (remainingChunks * elapsed / generated);
    }

    public double getChunksPerSecond() {
        return getRealtimeChunksPerSecond();
    }

    /**
     * Negative values give "0s"; 3723000 ms gives "1h 02m 03s" and 65000 ms gives "1m 05s".
     */
    public static String formatDuration(long millis) {
        if (millis < 0) {
            return "0s";
        }
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        if (hours > 0) {
            return String.format("%dh %02dm %02ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %02ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    /**
     * Logs this run's change in each FastNoiseFill counter, labelled as in the strings. Nothing is
     * logged when the four counters summed into total did not change.
     */
    private void logCellSkipping() {
        long[] now = FastNoiseFill.cellCounts();
        long air = now[0] - cellsAtStart[0];
        long solid = now[1] - cellsAtStart[1];
        long block = now[2] - cellsAtStart[2];
        long veins = now[15] - cellsAtStart[15];
        long total = air + solid + block + veins;
        if (total == 0) {
            return;
        }
        // The share is the air and solid counts over total; for example 600 air, 300 solid, 50
        // vein and 50 per-block cells give 90%.
        log(String.format(
            "[PreGen] Cell-skipping fill: %.0f%% of noise cells decided without per-block work "
                + "(air %d, solid %d, ore veins only %d, per block %d)",
            100.0 * (air + solid) / total, air, solid, veins, block));
        // The "mixed" figure is the per-block count minus the three labelled kinds that precede
        // it.
        log(String.format(
            "[PreGen] Cells per block: %d never above zero (fluid or unproven air), %d solid near ore veins, "
                + "%d last of a chunk, %d mixed | blocks written in runs: fill %d, surface %d, runs left %d | "
                + "surface levels shared %d | structure cells: none near %d, some %d, all %d | "
                + "palettes grown %d | solid cells near veins: %d vein-free by ridge values, "
                + "%d asked the veins alone | functions marked once %d | ore attempts above the terrain %d | "
                + "sky: %d cells decided beforehand, %d corners not computed per function, %d failed checks",
            now[3] - cellsAtStart[3],
            now[4] - cellsAtStart[4],
            now[5] - cellsAtStart[5],
            block - (now[3] - cellsAtStart[3]) - (now[4] - cellsAtStart[4]) - (now[5] - cellsAtStart[5]),
            now[6] - cellsAtStart[6],
            now[7] - cellsAtStart[7],
            now[8] - cellsAtStart[8],
            now[9] - cellsAtStart[9],
            now[10] - cellsAtStart[10],
            now[11] - cellsAtStart[11],
            now[12] - cellsAtStart[12],
            now[13] - cellsAtStart[13],
            now[14] - cellsAtStart[14],
            now[15] - cellsAtStart[15],
            now[16],
            now[17] - cellsAtStart[17],
            now[18] - cellsAtStart[18],
            now[19] - cellsAtStart[19],
            now[20] - cellsAtStart[20]));
    }

    /**
     * Same pattern for DeepSurface counters: nothing is logged unless one of the last three
     * changed.
     */
    private void logDeepSurface() {
        long[] now = DeepSurface.counts();
        long blocks = now[0] - deepSurfaceAtStart[0];
        long shortened = now[1] - deepSurfaceAtStart[1];
        long compared = now[2] - deepSurfaceAtStart[2];
        long differences = now[3] - deepSurfaceAtStart[3];
        if (shortened + compared + differences == 0) {
            return;
        }
        log(String.format("[PreGen] Surface below the ground: %d blocks placed without asking the rules, "
                        + "in %d chunks (%d chunks compared with Minecraft's rules first, %d differences)",
                blocks, shortened, compared, differences));
    }

    /**
     * Runs the whole job and returns only after cleanup; a second call only logs. Failures are
     * caught, logged and shown on the boss bar, not rethrown.
     */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            log("[PreGen] This generation task has already started!");
            return;
        }

        totalStartTime = System.currentTimeMillis();
        cellsAtStart = FastNoiseFill.cellCounts();
        deepSurfaceAtStart = DeepSurface.counts();
        String finalStatus = "Failed";
        startProgressTicker();
        PreGenProfiler profiler = profiling ? PreGenProfiler.start(level.getServer().getServerDirectory(), this::log) : null;
        try {
            // The ring around the area is covered only for FULL depth and only when SeamWrites has
            // both seam writes and joining stored chunks on.
            batchPlan.coverRing(edgeRing && depth == PreGenConfig.Depth.FULL
                    && SeamWrites.enabled && SeamWrites.joinStoredChunks);
            int tilesAxis = batchPlan.tilesPerAxis();
            int totalBatches = getTotalBatchesCount();
            
            log(String.format("[PreGen] Target: %s (%d Chunks) in %s centered on [%d, %d] (blocks %d..%d, %d..%d) | Batch: %dx%d blocks | Total Batches: %d | Worker Threads: %d",
                    batchPlan.shape() == ChunkBatchPlan.Shape.CIRCLE
                            ? String.format("circle of radius %d blocks", worldSizeBlocks / 2)
                            : String.format("%dx%d blocks", worldSizeBlocks, worldSizeBlocks),
                    getTotalWorldChunks(), Mc.id(level.dimension()),
                    centerX, centerZ,
                    batchPlan.minBlockX(), batchPlan.minBlockX() + worldSizeBlocks - 1,
                    batchPlan.minBlockZ(), batchPlan.minBlockZ() + worldSizeBlocks - 1,
                    batchSizeBlocks, batchSizeBlocks, totalBatches, parallelThreads));

            PregenApiImpl.fireStart(this);
            // Must exist before findStoredChunks and any batch, because every read and write goes
            // through it.
            chunkIO = WorldChunkIO.forLevel(level);
            if (EXPLICIT_GC_DISABLED) {
                log("[PreGen] The JVM runs with -XX:+DisableExplicitGC: memory is returned by its own "
                        + "collections, not after each batch.");
            }
            LodExport lod = LodExport.forLevel(level);
            String lodMods = lod.describe();
            lodExport = null;
            if (lodMods != null && lodExportEnabled) {
                log("[PreGen] LoD mods found: " + lodMods + ". Each saved chunk is sent to them.");
                lodExport = lod;
            } else if (lodMods != null) {
                log("[PreGen] LoD mods found: " + lodMods + ". lod_export=false: saved chunks are not sent to them.");
            }
            // Other generators stay paused until the finally block resumes them, even if the run
            // fails.
            List<String> paused = otherGenerators.pause();
            if (!paused.isEmpty()) {
                log("[PreGen] Paused while this runs: " + String.join(", ", paused) + ".");
            }
            WorldgenCompat.TerrainChoice terrain = WorldgenCompat.chooseTerrainPath(
                    level.getChunkSource().getGenerator(), terrainPipeline);
            fusedTerrain = terrain.fused();
            List<String> featureState = WorldgenCompat.featurePlacementMixins();
            // Features run in parallel only when steps do, and either no feature placement mixins
            // were found or the config forces it.
            parallelFeatures = parallelSteps && (featureState.isEmpty() || alwaysParallelFeatures);
            log("[PreGen] Terrain pipeline: "
                    + (terrain.fused() ? "fused fast path" : "Minecraft per-status path")
                    + " (" + terrain.reason() + ")"
                    + " | Cell-skipping noise fill: "
                    + ((terrain.fused() && WorldgenCompat.fastNoiseFillAllowed()) ? "on" : "off")
                    + " | Surface rule shortcuts: "
                    + ((terrain.fused() && SurfaceBiomes.enabled
                            && WorldgenCompat.surfaceShortcutsAllowed()) ? "on" : "off")
                    + " | Structures, caves and features: "
                    + (parallelSteps
                            ? parallelThreads + " threads"
                            : "one chunk at a time (parallel_steps=false)")
                    + (parallelSteps && !parallelFeatures
                            ? ", except features one chunk at a time (other mods keep state in feature "
                              + "placement " + featureState + "; parallel_features=always runs them on "
                              + "all threads too, at the price of another world: see the config file)"
                            : parallelSteps && !featureState.isEmpty()
                                    ? ", features too although other mods keep state in feature placement "
                                      + featureState + " (parallel_features=always: their features land in other "
                                      + "places than chunk by chunk, and some kinds come out rarer)"
                                    : "")
                    + (skipExistingChunks
                            ? ". Chunks that already exist (on disk or loaded) are kept; only missing chunks are generated."
                            : regenerateRecorded
                                    ? ". skip_existing_chunks=false: every chunk in the area is regenerated and overwritten."
                                    : ". skip_existing_chunks=false: chunks this run has not saved yet are regenerated and overwritten.")
                    + (overlapBatches
                            ? " Each batch is lit and saved while the next one generates."
                            : " Batches run one at a time (too little free heap to hold two)."));

            // openSaveFile comes first so regenerateRecorded can drop old records before any tile
            // consults them.
            openSaveFile();
            findStoredChunks();

            // Both loops check isCancelled, so a cancel stops at the next tile.
            for (int tx = 0; tx < tilesAxis && !isCancelled; tx++) {
                for (int tz = 0; tz < tilesAxis && !isCancelled; tz++) {
                    ChunkBatchPlan.Tile tile = batchPlan.tile(tx, tz);
                    // Tiles the plan marks as not a batch (for example outside a circle) are
                    // skipped without counting.
                    if (!batchPlan.isBatch(tile)) {
                        continue;
                    }
                    currentBatchIndex++;
                    currentMinX = tile.minBlockX();
                    currentMinZ = tile.minBlockZ();
                    long[] core = corePositions(tile);
                    // Chunks the save record lists as done. Only when not all of them are listed,
                    // and the run skips existing chunks or stops early, are stored-full or
                    // server-held chunks added.
                    LongSet done = saveFile != null ? saveFile.doneAmong(core) : new LongOpenHashSet();
                    boolean allByFastpregen = done.size() == core.length;
                    if (!allByFastpregen && (skipExistingChunks || stopsEarly())) {
                        done.addAll(existingChunks(core));
                    }
                    currentRing = ringToGenerate(tile);
                    // A tile is generated when any core chunk is missing or its ring needs chunks;
                    // otherwise it is skipped.
                    if (done.size() != core.length || !currentRing.isEmpty()) {
                        if (overlapBatches) {
                            // The head runs here and its tail goes to the tail thread; a failure
                            // in the previous tail is handled inside generateWithFallback.
                            startTail(generateWithFallback(currentBatchIndex, totalBatches, tile, done));
                        } else {
                            processBatch(currentBatchIndex, totalBatches, tile, done);
                        }
                        continue;
                    }
                    // Waiting for the tail first keeps the skip's seam changes and counters from
                    // running alongside the tail's.
                    awaitTailOrRedo();
                    skipGeneratedBatch(currentBatchIndex, totalBatches, tile, allByFastpregen);
                }
            }

            // After the last tile, waits for the last tail (redoing it if it failed) and then for
            // all disk writes.
            awaitTailOrRedo();
            awaitPendingWrites();
            totalEndTime = System.currentTimeMillis();
            log(String.format("[Ultra Fast Pregen] Generated and saved %d chunks%s; kept %d chunks that already "
                    + "existed (%d whole batches skipped).",
                    writtenChunks.get(),
                    depth == PreGenConfig.Depth.TERRAIN
                            ? " as far as their terrain (Minecraft adds features, light and mobs when they are first loaded)"
                            : depth == PreGenConfig.Depth.FEATURES
                            ? " as far as their features (Minecraft adds light and mobs when they are first loaded)"
                            : "",
                    resumedChunks + keptExistingChunks.get(), resumedBatches));
            if (seams.carriedForward() + seams.mergedBack() + seams.borderChunksSaved() > 0) {
                log(String.format("[Ultra Fast Pregen] Edges: %d feature blocks carried into later batches, "
                                + "%d merged into stored chunks (%d existing chunks joined), "
                                + "%d read back from part-generated chunks, %d border chunks saved part-generated%s.",
                        seams.carriedForward(), seams.mergedBack(), seams.joinedExisting(),
                        seams.importedWrites(), seams.borderChunksSaved(),
                        (seams.ringChunksSaved() == 0 ? ""
                                : ", " + seams.ringChunksSaved()
                                  + " chunks around the area saved with their features placed")
                        + (seams.continued() == 0 ? ""
                                : ", " + seams.continued() + " part-generated chunks finished as they were")
                        + (seams.relit() == 0 ? ""
                                : ", " + seams.relit() + " saved chunks lit again beside later ones")));
            }
            // Complete only if every chunk and batch was counted and the last chained write ended
            // without failure or cancellation.
            boolean completedAll = completedChunksCount == getTotalWorldChunks()
                    && completedBatchesCount == totalBatches
                    && (pendingWrite == null
                            || (pendingWrite.isDone()
                                    && !pendingWrite.isCompletedExceptionally()
                                    && !pendingWrite.isCancelled()));

            if (completedAll) {
                generationCompleted = true;
                reportProgress(true);
                updateBossBar();
                finalStatus = "Completed";
                logCellSkipping();
                logDeepSurface();
                log(String.format("[PreGen] All %d batches (%d Chunks) completed successfully in %s! Average Speed: %.1f chunks/s",
                        completedBatchesCount, completedChunksCount,
                        formatDuration(getElapsedMillis()), getChunksPerSecond()));
            } else if (serverStopping) {
                // A server stop is reported in the finally block below.
            } else if (isCancelled) {
                // A cancel is reported only when the run was not already complete.
                finalStatus = "Cancelled";
                stoppedMessage = String.format("%s: stopped at %.1f%%",
                        "Ultra Fast Pregen", getProgressPercent());
                log(String.format("[PreGen] Pre-generation was cancelled after %d/%d completed batches (%d/%d chunks, %s).",
                        completedBatchesCount, totalBatches, completedChunksCount, getTotalWorldChunks(),
                        formatDuration(getElapsedMillis())));
            } else {
                // Reaching here without cancel or server stop means some batch or write did not
                // finish.
                failed = true;
                finalStatus = "Failed";
                stoppedMessage = String.format("%s: incomplete at %.1f%% (see the server log)",
                        "Ultra Fast Pregen", getProgressPercent());
                log(String.format("[PreGen] Pre-generation ended incomplete: %d/%d batches (%d/%d chunks) "
                                + "saved in %s; see the server log. /pregen resume generates the rest.",
                        completedBatchesCount, totalBatches, completedChunksCount, getTotalWorldChunks(),
                        formatDuration(getElapsedMillis())));
            }
        } catch (Throwable e) {
            // A server stop often interrupts waits or drops the batch, so it is logged at debug
            // level only.
            if (serverStopping) {
                LOGGER.debug("[PreGen] The batch being generated ended as the server stopped", e);
            } else {
                LOGGER.error("[PreGen] Error during world pre-generation", e);
                log("[PreGen] Error during pre-generation: " + e.getMessage());
                failed = true;
                stoppedMessage = String.format("%s: stopped by an error at %.1f%% (see the server log)",
                        "Ultra Fast Pregen", getProgressPercent());
            }
        } finally {
            try {
                // A second wait on the tail; a failure here is only logged, never redone.
                awaitTail();
            } catch (Throwable e) {
                if (serverStopping) {
                    LOGGER.info("[PreGen] The batch being saved was dropped as the server stopped: {}", e.getMessage());
                } else {
                    LOGGER.error("[PreGen] Finishing the last batch failed", e);
                }
            }
            try {
                awaitPendingWrites();
            } catch (Throwable e) {
                LOGGER.error("[PreGen] Saving the last tile failed", e);
            }
            // Set here when an exception skipped the normal path.
            if (totalEndTime == 0) {
                totalEndTime = System.currentTimeMillis();
            }
            if (serverStopping && !generationCompleted) {
                finalStatus = "Stopped by the server stop";
                log(String.format("[PreGen] Stopped by the server stop after %d/%d batches (%d/%d chunks, %s); "
                                + "the run continues from there with resume_after_restart or /pregen resume.",
                        completedBatchesCount, getTotalBatchesCount(), completedChunksCount,
                        getTotalWorldChunks(), formatDuration(getElapsedMillis())));
            }
            // The record stores this area as the last run; it is marked stopped only for a cancel
            // or failure, not for a server stop, so a restart can continue it.
            if (saveFile != null) {
                saveFile.setLastRun(worldSizeBlocks, centerX, centerZ, batchPlan.shape(), generationCompleted);
                saveFile.setLastStopped(!generationCompleted && !serverStopping && (isCancelled || failed));
                writeSaveFile();
            }

            if (profiler != null) {
                profiler.finish(this::log);
            }
            if (lodExport != null) {
                lodExport.finish();
            }
            otherGenerators.resume();
            // The final cleanup sleeps 2 s before collecting, which is skipped while the server
            // stops.
            if (!serverStopping) {
                currentStageName = "Releasing memory";
                releaseMemory(true, currentBatchIndex);
            }
            currentStageName = finalStatus;
            // Cleared before fireFinish, so listeners see the run as ended.
            isRunning = false;
            try {
                PregenApiImpl.fireFinish(this);
                if (progressTicker != null) {
                    progressTicker.shutdownNow();
                }
                // Shows the stop or failure message once more before the bar is hidden.
                if (stoppedMessage != null) {
                    updateBossBar();
                }
                hideBossBar();
                if (tailExecutor != null) {
                    tailExecutor.shutdown();
                }
                workerPool.shutdown();
            } finally {
                // In an inner finally so awaitEnd callers are released even if a shutdown call
                // throws.
                ended.countDown();
            }
        }
    }

    /**
     * Checks the exact JVM flag; with it, System.gc has no effect, so releaseMemory does nothing.
     */
    private static final boolean EXPLICIT_GC_DISABLED = ManagementFactory.getRuntimeMXBean()
            .getInputArguments().contains("-XX:+DisableExplicitGC");

    /**
     * Logs heap use before and after an explicit collection. The final cleanup first sleeps 2 s;
     * an interrupt restores the flag and skips the log.
     */
    private void releaseMemory(boolean finalCleanup, int batchIndex) {
        if (EXPLICIT_GC_DISABLED) {
            return;
        }
        try {
            long before = usedHeapMegabytes();
            if (finalCleanup) {
                Thread.sleep(2000);
            }
            long started = System.nanoTime();
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            log(String.format("%s heap in use %dMB -> %dMB (committed %dMB, max %dMB, GC %.1fs)",
                    finalCleanup ? "[PreGen] Memory cleanup:"
                            : String.format("  [%d/%d] Batch memory release:", batchIndex, getTotalBatchesCount()),
                    before, usedHeapMegabytes(),
                    runtime.totalMemory() / 1048576,
                    runtime.maxMemory() / 1048576,
                    (System.nanoTime() - started) / 1e9));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException failure) {
            LOGGER.warn("[PreGen] Memory cleanup failed", failure);
        }
    }

    /**
     * Heap in use (committed minus free), in MiB.
     */
    private static long usedHeapMegabytes() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
    }

    /**
     * A failure leaves saveFile null: done sets then start empty and no progress is recorded.
     */
    private void openSaveFile() {
        try {
            PreGenSaveFile record = PreGenSaveFile.load(level);
            if (record.seedChanged()) {
                log("[Ultra Fast Pregen] Save file " + record.file()
                        + " belongs to another world seed; starting a new record.");
            } else {
                log(String.format("[Ultra Fast Pregen] Save file loaded into RAM: %d chunks already generated in this world (%s).",
                        record.doneChunks(), record.file()));
            }
            // Drops the record's entries for this plan, so every chunk in the area counts as not
            // generated by this tool.
            if (regenerateRecorded) {
                record.forget(batchPlan);
            }
            // The record is written at once as an unfinished, unstopped run of this area; the
            // finally block updates it at the end.
            record.setLastRun(worldSizeBlocks, centerX, centerZ, batchPlan.shape(), false);
            record.setLastStopped(false);
            saveFile = record;
            writeSaveFile();
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("[PreGen] Could not read the save file", failure);
            log("[Ultra Fast Pregen] Could not read the save file (" + failure.getMessage()
                    + "); every chunk is generated and progress is not recorded.");
        }
    }

    /**
     * Skipped when there is no record or the run is detached; write failures are only logged.
     */
    private void writeSaveFile() {
        PreGenSaveFile record = saveFile;
        if (record == null || detached) {
            return;
        }
        try {
            record.save();
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("[PreGen] Could not write the save file {}", record.file(), failure);
        }
    }

    /**
     * Counts the whole tile as kept from before. Its core and ring chunks are marked handled and
     * not generated by this run, and the seam writes pending for them are taken and discarded.
     */
    private void skipGeneratedBatch(int index, int total, ChunkBatchPlan.Tile tile, boolean allByFastpregen) {
        synchronized (progressLock) {
            completedChunksCount += batchPlan.areaChunks(tile);
            completedBatchesCount++;
        }
        resumedChunks += batchPlan.areaChunks(tile);
        resumedBatches++;
        if (!allByFastpregen) {
            existingBatches++;
        }
        for (long pos : corePositions(tile)) {
            seams.markHandled(pos, false);
            seams.take(pos);
        }
        for (long ring : ringPositions(tile)) {
            seams.markHandled(ring, false);
            seams.take(ring);
        }
        log(String.format("[%d/%d] Skipped Tile at Block [%d, %d]: all %d chunks %s.",
                index, total, tile.minBlockX(), tile.minBlockZ(), batchPlan.areaChunks(tile),
                allByFastpregen ? "were already generated by Ultra Fast Pregen" : "already exist"));
        reportProgress();
    }

    /**
     * Reads region headers around the area, widened by one chunk, or two when the ring is covered,
     * so neighbour checks can see stored chunks just outside.
     */
    private void findStoredChunks() {
        LongOpenHashSet regions = new LongOpenHashSet();
        int reach = batchPlan.coversRing() ? 2 : 1;
        int minChunkX = Math.floorDiv(batchPlan.minBlockX(), 16) - reach;
        int minChunkZ = Math.floorDiv(batchPlan.minBlockZ(), 16) - reach;
        int maxChunkX = minChunkX + batchPlan.chunksX() + 2 * reach - 1;
        int maxChunkZ = minChunkZ + batchPlan.chunksZ() + 2 * reach - 1;
        // Shifting by 5 turns a chunk coordinate into a 32-chunk region coordinate, rounding down
        // for negatives too: chunk -314 is in region -10.
        for (int rx = minChunkX >> 5; rx <= (maxChunkX >> 5); rx++) {
            for (int rz = minChunkZ >> 5; rz <= (maxChunkZ >> 5); rz++) {
                regions.add(Mc.pack(rx, rz));
            }
        }
        long started = System.nanoTime();
        // Waits up to 2 minutes; a timeout or failure ends the run through start's catch.
        storedAtStart = await(chunkIO.findStoredInRegions(regions, completeFrom()), "reading the area's region headers");
        long stored = 0;
        // Counts only the area's own bounding box, without the extra margin.
        for (int x = minChunkX + reach; x <= maxChunkX - reach; x++) {
            for (int z = minChunkZ + reach; z <= maxChunkZ - reach; z++) {
                if (WorldChunkIO.isStored(storedAtStart.full(), Mc.pack(x, z))) {
                    stored++;
                }
            }
        }
        log(String.format("[Ultra Fast Pregen] Existing chunks: %d fully generated in the area "
                        + "(checked %d region files in %.1fs).",
                stored, regions.size(), (System.nanoTime() - started) / 1e9));
    }

    private LongSet prepareNeighbors(InMemoryChunkGrid grid, LongSet done, LongSet ring,
                                     LongSet keptCore, LongSet freshHalo, LongSet litOutside) {
        // Sorts every terrain position of the grid, then loads stored chunks and applies seam
        // writes. Returns the positions the server held when asked.
        LongArrayList readFeatured = new LongArrayList();
        LongArrayList continued = new LongArrayList();
        long[] terrain = grid.getTerrainPositions();
        LongSet held = await(WorldChunkIO.findHeldByServer(level, LongArrayList.wrap(terrain)),
                "the server's loaded chunk list");
        LongArrayList readFinal = new LongArrayList();
        LongArrayList readPart = new LongArrayList();
        LongArrayList newCore = new LongArrayList();
        for (long pos : terrain) {
            // Outside the plan area and stored full at start: the grid is told these are already
            // lit.
            boolean isCore = grid.isCore(pos);
            if (!isCore && !batchPlan.containsChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos))
                    && WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                litOutside.add(pos);
            }
            // Chunks this batch generates: a core chunk that can continue from a stored featured
            // copy is read, unless the server holds it; the rest are generated fresh, and a stored
            // part-generated copy may be read back for its feature blocks.
            if ((isCore && !done.contains(pos)) || ring.contains(pos)) {
                if (isCore && continues(pos) && !held.contains(pos)) {
                    readFeatured.add(pos);
                } else {
                    newCore.add(pos);
                    if (SeamWrites.joinStoredChunks && readBack(pos)) {
                        readPart.add(pos);
                    }
                }
                continue;
            }
            // Kept core chunks are not regenerated, so any writes waiting for them are discarded.
            if (isCore) {
                seams.take(pos);
            }
            // Server-held chunks are left as they are, unless this is a halo chunk this run
            // generated itself.
            if (held.contains(pos) && (isCore || !generatedByThisRun(pos))) {
                continue;
            }
            // A final kept in memory by an earlier batch is adopted without reading disk.
            SeamWrites.Final known = seams.finalOf(pos);
            if (known != null) {
                grid.adoptSaved(pos, known);
                if (isCore) {
                    keptCore.add(pos);
                }
                continue;
            }
            if (!SeamWrites.joinStoredChunks) {
                if (!isCore) {
                    freshHalo.add(pos);
                }
                continue;
            }
            // Halo chunks never generated and not stored featured are fresh terrain the grid
            // builds for itself.
            if (!isCore && !generatedBefore(pos) && !storedFeatured(pos)) {
                freshHalo.add(pos);
                if (readBack(pos)) {
                    readPart.add(pos);
                }
                continue;
            }
            readFinal.add(pos);
        }
        // All loads are started before any is awaited so the reads run concurrently.
        Map<Long, CompletableFuture<Optional<CompoundTag>>> reads = new HashMap<>();
        for (long pos : readFinal) {
            reads.put(pos, chunkIO.load(pos));
        }
        for (long pos : readPart) {
            reads.put(pos, chunkIO.load(pos));
        }
        for (long pos : readFeatured) {
            reads.put(pos, chunkIO.load(pos));
        }
        int minSection = level.getMinSectionY();
        int sections = level.getSectionsCount();
        // A featured copy that the grid accepts is continued rather than regenerated; if it can't
        // be read or is refused, the chunk is generated fresh.
        for (long pos : readFeatured) {
            CompoundTag t = await(reads.get(pos), "reading a stored chunk").orElse(null);
            SeamWrites.Final f = t == null ? null
                    : SeamWrites.finalFromStored(t, minSection, sections, ChunkStatus.FEATURES);
            if (f != null && grid.continueSaved(pos, t, f)) {
                keptCore.add(pos);
                continued.add(pos);
                seams.markStoredRead(pos);
                seams.countContinued();
                continue;
            }
            newCore.add(pos);
        }
        for (long pos : readFinal) {
            CompoundTag t = await(reads.get(pos), "reading a stored chunk").orElse(null);
            // The status needed to adopt a stored chunk follows the depth for early runs, FEATURES
            // for featured halo chunks, and FULL otherwise; chunks that fall short are left for
            // the grid to handle.
            SeamWrites.Final f = t == null ? null
                    : SeamWrites.finalFromStored(t, minSection, sections,
                            stopsEarly() ? completeFrom()
                                    : (!grid.isCore(pos) && storedFeatured(pos)
                                            ? ChunkStatus.FEATURES
                                            : ChunkStatus.FULL));
            if (f == null) {
                continue;
            }
            seams.keepFinal(pos, f, minSection);
            seams.markExisting(pos);
            grid.adoptSaved(pos, f);
            if (grid.isCore(pos)) {
                keptCore.add(pos);
            }
        }
        // Runs after all adoption, so the readPart diff below compares each stored chunk with the
        // terrain this batch built at that position.
        grid.completeTerrain(workerPool);
        // Feature blocks that part-generated stored chunks already hold are carried into the new terrain.
        for (long pos : readPart) {
            seams.markStoredRead(pos);
            CompoundTag t = await(reads.get(pos), "reading a stored chunk").orElse(null);
            if (t != null && SeamWrites.importStoredChunks) {
                seams.importStored(pos,
                        SeamWrites.diffStored(t, grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos))));
            }
        }
        // Taken writes are recorded in takenThisBatch so putBackTaken can return them if the batch
        // is repeated.
        for (long pos : newCore) {
            List<SeamWrites.Write> writes = seams.take(pos);
            if (!writes.isEmpty()) {
                takenThisBatch.put(pos, writes);
                SeamWrites.applyToGenerating(grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)), writes);
            }
        }
        for (long pos : continued) {
            List<SeamWrites.Write> writes = seams.take(pos);
            if (!writes.isEmpty()) {
                takenThisBatch.put(pos, writes);
                SeamWrites.applyToGenerating(grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)), writes);
            }
        }
        // Halo chunks only peek, leaving the writes pending for the batch that saves those chunks.
        for (long pos : freshHalo) {
            List<SeamWrites.Write> writes = seams.peek(pos);
            if (!writes.isEmpty()) {
                SeamWrites.applyToGenerating(grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)), writes);
            }
        }
        // Relighting stored neighbours needs ring coverage and FULL depth.
        if (seamRelight && batchPlan.coversRing() && !stopsEarly()) {
            LongArrayList worked = new LongArrayList(newCore);
            worked.addAll(continued);
            prepareRelight(grid, terrain, worked, held);
        }
        return held;
    }

    /** Stored chunks beside newly generated ones in the grid are lit again with them. */
    private void prepareRelight(InMemoryChunkGrid grid, long[] terrain, LongArrayList worked, LongSet held) {
        // Candidates are the eight neighbours of each newly generated or continued chunk that lie
        // in the grid and the area, can take merged writes, are not held by the server and were
        // adopted from storage.
        LongSet inGrid = new LongOpenHashSet(terrain);
        LongSet relight = new LongOpenHashSet();
        for (long pos : worked) {
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long beside = Mc.pack(x + dx, z + dz);
                    if ((dx != 0 || dz != 0) && inGrid.contains(beside) && batchPlan.containsChunk(x + dx, z + dz)
                            && seams.isMergeable(beside) && !held.contains(beside) && grid.isAdopted(beside)) {
                        relight.add(beside);
                    }
                }
            }
        }
        if (relight.isEmpty()) {
            return;
        }
        // ring collects the blocks of chunks just outside the grid around the relit ones, and dark
        // those among them without stored light.
        Map<Long, SeamWrites.Final> ring = new HashMap<>();
        LongSet dark = new LongOpenHashSet();
        LongSet around = new LongOpenHashSet();
        for (long pos : relight) {
            addNeighborsOutside(pos, inGrid, grid, around);
        }
        lightBlocks(around, ring, dark);
        grid.setSeamRelight(relight, ring, dark);
        seams.countRelit(relight.size());
    }

    /**
     * Adds the up to eight neighbours of pos that are outside the grid and whose blocks the grid
     * does not already have.
     */
    private static void addNeighborsOutside(long pos, LongSet inGrid, InMemoryChunkGrid grid, LongSet into) {
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                long beside = Mc.pack(x + dx, z + dz);
                if ((dx != 0 || dz != 0) && !inGrid.contains(beside) && !grid.hasLightBlocks(beside)) {
                    into.add(beside);
                }
            }
        }
    }

    /** Collects the blocks of the given chunks for lighting; chunks without stored light go into {@code dark}. */
    private void lightBlocks(LongSet positions, Map<Long, SeamWrites.Final> blocks, LongSet dark) {
        // Positions already in blocks are skipped, so calling it twice with the same map reads
        // nothing again.
        Map<Long, CompletableFuture<Optional<CompoundTag>>> reads = new HashMap<>();
        for (long pos : positions) {
            if (blocks.containsKey(pos)) {
                continue;
            }
            SeamWrites.Final known = seams.finalOf(pos);
            if (known != null) {
                blocks.put(pos, known);
                // A known final outside the area that was not stored full at start has no stored
                // light.
                if (!batchPlan.containsChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos))
                        && !WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                    dark.add(pos);
                }
                continue;
            }
            // Skipped when nothing can be on disk: not handled by this run and not present at
            // start.
            if (!seams.isHandled(pos) && !WorldChunkIO.isStored(storedAtStart.present(), pos)) {
                continue;
            }
            reads.put(pos, chunkIO.load(pos));
        }
        int minSection = level.getMinSectionY();
        int sections = level.getSectionsCount();
        for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> read : reads.entrySet()) {
            CompoundTag t = await(read.getValue(), "reading a stored chunk").orElse(null);
            SeamWrites.Final f = t == null ? null
                    : SeamWrites.finalFromStored(t, minSection, sections, ChunkStatus.FEATURES);
            if (f == null) {
                continue;
            }
            blocks.put(read.getKey(), f);
            // Only chunks stored at FULL status are taken to carry light.
            if (SeamWrites.storedStatus(t) != ChunkStatus.FULL) {
                dark.add(read.getKey());
            }
        }
    }

    /**
     * Finds saved chunks next to merged writes whose light may change and queues them for
     * relighting in the grid.
     */
    private void relightBesideWrites(InMemoryChunkGrid grid, Map<Long, List<SeamWrites.Write>> intoSaved, LongSet held) {
        if (intoSaved.isEmpty()) {
            return;
        }
        LongSet inGrid = new LongOpenHashSet(grid.getTerrainPositions());
        LongSet more = new LongOpenHashSet();
        LongSet want = new LongOpenHashSet();
        for (Map.Entry<Long, List<SeamWrites.Write>> entry : intoSaved.entrySet()) {
            boolean changes = false;
            for (SeamWrites.Write write : entry.getValue()) {
                // Only writes that swap a block for one with different light properties matter.
                if (LightEngine.hasDifferentLightProperties(write.before(), write.after())) {
                    changes = true;
                    break;
                }
            }
            if (!changes) {
                continue;
            }
            int x = ChunkPos.getX(entry.getKey());
            int z = ChunkPos.getZ(entry.getKey());
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long beside = Mc.pack(x + dx, z + dz);
                    // Neighbours already relit, outside the area, unmergeable or held by the
                    // server are left alone.
                    if ((dx != 0 || dz != 0) && !grid.isRelit(beside) && batchPlan.containsChunk(x + dx, z + dz)
                            && seams.isMergeable(beside) && !held.contains(beside)) {
                        // Outside the grid they must be read (want); inside, only chunks adopted
                        // from storage qualify (more).
                        if (!inGrid.contains(beside)) {
                            want.add(beside);
                        } else if (grid.isAdopted(beside)) {
                            more.add(beside);
                        }
                    }
                }
            }
        }
        if (more.isEmpty() && want.isEmpty()) {
            return;
        }
        Map<Long, SeamWrites.Final> wanted = new HashMap<>();
        LongSet notLit = new LongOpenHashSet();
        lightBlocks(want, wanted, notLit);
        // Of the wanted chunks, only those stored with light become relight targets.
        Map<Long, SeamWrites.Final> targets = new HashMap<>();
        for (Map.Entry<Long, SeamWrites.Final> entry : wanted.entrySet()) {
            if (!notLit.contains(entry.getKey())) {
                targets.put(entry.getKey(), entry.getValue());
            }
        }
        LongSet around = new LongOpenHashSet();
        for (long pos : more) {
            addNeighborsOutside(pos, inGrid, grid, around);
        }
        for (long pos : targets.keySet()) {
            addNeighborsOutside(pos, inGrid, grid, around);
        }
        // Targets are relit themselves, so they don't also serve as surrounding blocks.
        around.removeAll(targets.keySet());
        Map<Long, SeamWrites.Final> ring = new HashMap<>();
        LongSet dark = new LongOpenHashSet();
        lightBlocks(around, ring, dark);
        grid.addSeamRelight(more, targets, ring, dark);
        seams.countRelit(more.size() + targets.size());
    }

    /**
     * Passed to the grid as the test for whether a position is expected to be saved.
     */
    private boolean savedLikely(InMemoryChunkGrid grid, long pos) {
        if (seams.finalOf(pos) != null) {
            return true;
        }
        return SeamWrites.joinStoredChunks
                && (grid.isCore(pos) || generatedBefore(pos) || storedFeatured(pos));
    }

    /**
     * Only with ring coverage, for chunks stored featured but not full. Inside the area the answer
     * follows continues; outside it, the chunk counts unless the ring regenerates it.
     */
    private boolean storedFeatured(long pos) {
        if (!batchPlan.coversRing()
                || !WorldChunkIO.isStored(storedAtStart.featured(), pos)
                || WorldChunkIO.isStored(storedAtStart.full(), pos)) {
            return false;
        }
        return batchPlan.containsChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos))
                ? continues(pos) : !regeneratesRing(pos);
    }

    /**
     * Each stored featured copy is read at most once, since storedWasRead turns it off afterwards.
     */
    private boolean continues(long pos) {
        return continueFeatured && skipExistingChunks && batchPlan.coversRing()
                && batchPlan.containsChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos))
                && WorldChunkIO.isStored(storedAtStart.featured(), pos)
                && !WorldChunkIO.isStored(storedAtStart.full(), pos)
                && !seams.storedWasRead(pos);
    }

    /**
     * With skipping off, a chunk the plan generates is redone if any chunk of its 3×3 block,
     * itself included, inside the area was stored full and will not stay.
     */
    private boolean regeneratesRing(long pos) {
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        if (skipExistingChunks || !batchPlan.generates(x, z)) {
            return false;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long around = Mc.pack(x + dx, z + dz);
                if (batchPlan.containsChunk(x + dx, z + dz)
                        && WorldChunkIO.isStored(storedAtStart.full(), around)
                        && !stays(x + dx, z + dz, around)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A ring chunk stays if stored full, or stored featured and not regenerated.
     */
    private boolean ringStays(long pos) {
        return WorldChunkIO.isStored(storedAtStart.full(), pos)
                || (WorldChunkIO.isStored(storedAtStart.featured(), pos) && !regeneratesRing(pos));
    }

    /**
     * Ring chunks in the tile that are neither handled nor staying, minus those the server holds
     * at this moment.
     */
    private LongSet ringToGenerate(ChunkBatchPlan.Tile tile) {
        if (!batchPlan.coversRing()) {
            return LongSets.EMPTY_SET;
        }
        LongArrayList candidates = new LongArrayList();
        for (int cx = tile.minChunkX(); cx < tile.minChunkX() + tile.chunksX(); cx++) {
            for (int cz = tile.minChunkZ(); cz < tile.minChunkZ() + tile.chunksZ(); cz++) {
                if (!batchPlan.inRing(cx, cz)) {
                    continue;
                }
                long pos = Mc.pack(cx, cz);
                if (seams.isHandled(pos) || ringStays(pos)) {
                    continue;
                }
                candidates.add(pos);
            }
        }
        if (candidates.isEmpty()) {
            return LongSets.EMPTY_SET;
        }
        LongSet held = await(WorldChunkIO.findHeldByServer(level, candidates),
                "the server's loaded chunk list");
        LongSet ring = new LongOpenHashSet(candidates);
        ring.removeAll(held);
        return ring;
    }

    /**
     * All ring chunks in the tile, whatever their state; used to mark them handled.
     */
    private long[] ringPositions(ChunkBatchPlan.Tile tile) {
        if (!batchPlan.coversRing()) {
            return new long[0];
        }
        LongArrayList positions = new LongArrayList();
        for (int cx = tile.minChunkX(); cx < tile.minChunkX() + tile.chunksX(); cx++) {
            for (int cz = tile.minChunkZ(); cz < tile.minChunkZ() + tile.chunksZ(); cz++) {
                if (batchPlan.inRing(cx, cz)) {
                    positions.add(Mc.pack(cx, cz));
                }
            }
        }
        return positions.toLongArray();
    }

    /**
     * Outside the area, only the seam records decide; inside, a handled chunk answers from them,
     * and an unhandled one counts as this run's unless generated before.
     */
    private boolean generatedByThisRun(long pos) {
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        if (!batchPlan.generates(x, z)) {
            return false;
        }
        if (!batchPlan.containsChunk(x, z)) {
            return seams.isHandled(pos) && seams.isGenerated(pos);
        }
        return seams.isHandled(pos) ? seams.isGenerated(pos) : !generatedBefore(pos);
    }

    /**
     * A stored part-generated chunk is read back when the setting says always, or when a featured
     * neighbour stays or isn't recorded as saved early.
     */
    private boolean readBack(long pos) {
        if (!storedPartGenerated(pos)) {
            return false;
        }
        if (SeamWrites.readBackAlways) {
            return true;
        }
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long neighbor = Mc.pack(x + dx, z + dz);
                if ((dx != 0 || dz != 0)
                        && WorldChunkIO.isStored(storedAtStart.featured(), neighbor)) {
                    if (stays(x + dx, z + dz, neighbor)) {
                        return true;
                    }
                    // A featured neighbour not recorded as saved early may have written into this chunk.
                    if (saveFile == null || !saveFile.savedEarly(x + dx, z + dz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when a chunk's stored content survives this run: the plan doesn't generate it, it's an
     * unregenerated ring chunk, it continues from a featured copy, it's recorded done and not
     * regenerated, or it exists and existing chunks are kept.
     */
    private boolean stays(int x, int z, long pos) {
        if (!batchPlan.generates(x, z)) {
            return true;
        }
        if (!batchPlan.containsChunk(x, z)) {
            return seams.isHandled(pos)
                    ? !seams.isGenerated(pos)
                    : ringStays(pos);
        }
        if (continueFeatured && skipExistingChunks && batchPlan.coversRing()
                && WorldChunkIO.isStored(storedAtStart.featured(), pos)
                && !WorldChunkIO.isStored(storedAtStart.full(), pos)) {
            return true;
        }
        if (saveFile != null && saveFile.isDone(x, z) && !seams.isGenerated(pos)) {
            return true;
        }
        return (skipExistingChunks || stopsEarly()) && WorldChunkIO.isStored(storedAtStart.full(), pos);
    }

    /**
     * Present on disk but not full, and not read yet.
     */
    private boolean storedPartGenerated(long pos) {
        return !seams.storedWasRead(pos)
                && WorldChunkIO.isStored(storedAtStart.present(), pos)
                && !WorldChunkIO.isStored(storedAtStart.full(), pos);
    }

    /**
     * Outside the area only a full stored copy counts. Inside, the save record counts; a stored
     * full copy counts when the chunk is handled or existing chunks are skipped.
     */
    private boolean generatedBefore(long pos) {
        boolean full = WorldChunkIO.isStored(storedAtStart.full(), pos);
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        if (!batchPlan.containsChunk(x, z)) {
            return full;
        }
        boolean recorded = saveFile != null && saveFile.isDone(x, z);
        if (seams.isHandled(pos)) {
            return recorded || full;
        }
        return recorded || (skipExistingChunks && full);
    }

    /**
     * Stored full at start, plus chunks the server holds; at early depths any held chunk counts,
     * otherwise only those held at full status.
     */
    private LongSet existingChunks(long[] core) {
        LongSet existing = new LongOpenHashSet();
        LongArrayList notStored = new LongArrayList();
        for (long pos : core) {
            if (WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                existing.add(pos);
            } else {
                notStored.add(pos);
            }
        }
        if (!notStored.isEmpty()) {
            existing.addAll(await(stopsEarly()
                            ? WorldChunkIO.findHeldByServer(level, notStored)
                            : WorldChunkIO.findHeldFullByServer(level, notStored),
                    "the server's loaded chunk list"));
        }
        return existing;
    }

    private void processBatch(int index, int total, ChunkBatchPlan.Tile tile) {
        processBatch(index, total, tile, new LongOpenHashSet());
    }

    /**
     * A TailFailure thrown from awaitTail inside generateBatch means the previous batch failed:
     * this batch's taken writes go back, that batch is redone, then this one is retried. Any other
     * failure switches to safe mode once and retries, unless already in safe mode, cancelled or
     * past the seam commit.
     */
    private BatchTail generateWithFallback(int index, int total, ChunkBatchPlan.Tile tile, LongSet done) {
        try {
            return generateBatch(index, total, tile, done);
        } catch (TailFailure failure) {
            // The previous batch's tail failed: this batch's taken edges go back, that batch is
            // generated again and then this one.
            putBackTaken();
            redoTail(failure);
            return generateWithFallback(index, total, tile, done);
        } catch (RuntimeException | LinkageError | StackOverflowError failure) {
            if (safeMode || isCancelled || seamsCommitted) {
                throw failure;
            }
            Throwable cause = rootCause(failure);
            String involved = involvedMods(cause);
            LOGGER.warn("[PreGen] [{}/{}] Batch failed on the fast paths{}", index, total,
                    involved.isEmpty() ? "" : " (involving " + involved + ")", failure);
            log(String.format("[PreGen] [%d/%d] Batch failed on the fast paths%s: %s. Generating it again "
                            + "the way Minecraft does (per-status terrain, one chunk at a time); the rest of "
                            + "this run continues that way. terrain_pipeline=vanilla and parallel_steps=false "
                            + "do this from the start.",
                    index, total, involved.isEmpty() ? "" : " (involving " + involved + ")", cause));
            safeMode = true;
            putBackTaken();
            return generateWithFallback(index, total, tile, done);
        }
    }

    /**
     * Unwraps only CompletionException and ExecutionException layers; for example, a
     * CompletionException wrapping an ExecutionException wrapping a NullPointerException gives the
     * NullPointerException.
     */
    private static Throwable rootCause(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /** The seam writes this batch consumed go back where they came from so a repetition can take them again. */
    private void putBackTaken() {
        // Afterwards the map is replaced, so taken writes are returned only once.
        for (Map.Entry<Long, List<SeamWrites.Write>> taken : takenThisBatch.entrySet()) {
            seams.putBack(taken.getKey(), taken.getValue());
        }
        takenThisBatch = new HashMap<>();
    }

    /**
     * Repeats a failed tail's batch on this thread in safe mode. It rethrows when cancelled,
     * stopping, detached or already writing, and a second failure ends the run.
     */
    private void redoTail(TailFailure failure) {
        BatchTail failed = failure.tail;
        if (isCancelled || serverStopping || detached || failed.writesQueued) {
            throw failure;
        }
        Throwable cause = rootCause(failure.getCause());
        String involved = involvedMods(cause);
        LOGGER.warn("[PreGen] [{}/{}] Lighting or saving the batch failed{}",
                failed.index, failed.total,
                involved.isEmpty() ? "" : " (involving " + involved + ")", failure);
        log(String.format("[PreGen] [%d/%d] Lighting or saving the batch failed%s: %s. Generating it again "
                        + "the way Minecraft does (per-status terrain, one chunk at a time); the rest of "
                        + "this run continues that way.",
                failed.index, failed.total, involved.isEmpty() ? "" : " (involving " + involved + ")", cause));
        safeMode = true;
        // The failed batch's light and queued writes must settle before seam state is rebuilt.
        CompletableFuture<Void> released = failed.lightReleased;
        if (released != null) {
            awaitLightRelease(released, failed.index, failed.total);
        }
        awaitPendingWrites();
        seams.forgetRun();
        // The batches before the failed one are saved: like skipped ones, their chunks are handled
        // and not generated by this run, so edge writes into them are merged.
        int earlier = 0;
        // earlier counts batches in plan order; with failed.index 3, the first two batches are
        // marked handled and the rest are not.
        for (int tx = 0; tx < batchPlan.tilesPerAxis(); tx++) {
            for (int tz = 0; tz < batchPlan.tilesPerAxis(); tz++) {
                ChunkBatchPlan.Tile before = batchPlan.tile(tx, tz);
                if (batchPlan.isBatch(before) && ++earlier < failed.index) {
                    for (long pos : corePositions(before)) {
                        seams.markHandled(pos, false);
                    }
                    for (long pos : ringPositions(before)) {
                        seams.markHandled(pos, false);
                    }
                }
            }
        }
        takenThisBatch = new HashMap<>();
        // Stored chunks are read again because batches saved since start are now on disk.
        findStoredChunks();
        long[] core = corePositions(failed.tile);
        LongSet done = saveFile != null ? saveFile.doneAmong(core) : new LongOpenHashSet();
        boolean allByFastpregen = done.size() == core.length;
        if (!allByFastpregen && (skipExistingChunks || stopsEarly())) {
            done.addAll(existingChunks(core));
        }
        // The failed tile gets its own ring; the ring of the tile in work is restored afterwards.
        LongSet ringOfTileInWork = currentRing;
        currentRing = ringToGenerate(failed.tile);
        try {
            if (done.size() != core.length || !currentRing.isEmpty()) {
                // The repeated batch's tail runs here, not on the tail thread.
                finishBatch(generateBatch(failed.index, failed.total, failed.tile, done), false);
            } else {
                skipGeneratedBatch(failed.index, failed.total, failed.tile, allByFastpregen);
            }
        } catch (RuntimeException | LinkageError | StackOverflowError again) {
            throw new IllegalStateException(String.format(
                    "Batch %d failed again the way Minecraft generates: %s",
                    failed.index, rootCause(again)), again);
        } finally {
            currentRing = ringOfTileInWork;
        }
    }

    /**
     * Like awaitTail, but a failed tail is redone instead of thrown.
     */
    private void awaitTailOrRedo() {
        try {
            awaitTail();
        } catch (TailFailure failure) {
            redoTail(failure);
        }
    }

    /**
     * Names the mods whose code ran in the failure: the mixin handlers on its stack and
     * the first class outside the known packages.
     */
    static String involvedMods(Throwable failure) {
        // The loop over causes stops once four names are collected, though one trace can add more;
        // the first unknown class is added last. For example, a frame named
        // handler$abc000$somemod$onPlace$ gives "somemod", because the first part matches the
        // letters-and-digits pattern; handlers named for this mod itself are dropped.
        Set<String> mods = new LinkedHashSet<>();
        Pattern handler = Pattern.compile(
                "^(?:handler|redirect|modify[a-zA-Z]*|localvar|wrapOperation|wrapWithCondition"
                        + "|wrapMethod)\\$([a-z0-9_.-]+)\\$([a-z0-9_.-]+)\\$");
        Pattern counter = Pattern.compile("[a-z]{3}\\d{3}");
        List<String> knownPackages = List.of(
                "net.minecraft.", "com.mojang.", "java.", "jdk.", "sun.", "com.example.pregen.",
                "it.unimi.", "com.google.", "org.spongepowered.", "com.llamalad7.",
                "net.neoforged.", "net.fabricmc.", "net.minecraftforge.", "cpw.mods.",
                "org.slf4j.", "org.apache.");
        String firstOther = null;
        for (Throwable t = failure; t != null && mods.size() < 4; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                Matcher matcher = handler.matcher(frame.getMethodName());
                if (matcher.find()) {
                    String mod = counter.matcher(matcher.group(1)).matches()
                            ? matcher.group(2) : matcher.group(1);
                    if (!mod.equals("ultrafastpregen")) {
                        mods.add(mod);
                    }
                }
                String type = frame.getClassName();
                if (firstOther == null && knownPackages.stream().noneMatch(type::startsWith)) {
                    firstOther = type;
                }
            }
        }
        if (firstOther != null) {
            mods.add(firstOther);
        }
        return String.join(", ", mods);
    }

    /**
     * Used when batches don't overlap: the tail runs on this thread, and its failure is redone
     * straight away.
     */
    private void processBatch(int index, int total, ChunkBatchPlan.Tile tile, LongSet done) {
        BatchTail tail = generateWithFallback(index, total, tile, done);
        try {
            finishBatch(tail, false);
        } catch (RuntimeException | LinkageError | StackOverflowError failure) {
            redoTail(new TailFailure(tail, failure));
        }
    }

    /**
     * Waits for any earlier tail first, so pendingTail and runningTail always describe one tail.
     */
    private void startTail(BatchTail tail) {
        awaitTail();
        if (tailExecutor == null) {
            tailExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "PreGen-Tail");
                thread.setDaemon(true);
                return thread;
            });
        }
        runningTail = tail;
        pendingTail = CompletableFuture.runAsync(() -> finishBatch(tail, true), tailExecutor);
    }

    /**
     * On failure pendingTail is reset to completed, so the same failure is thrown only once.
     */
    private void awaitTail() {
        CompletableFuture<Void> tail = pendingTail;
        try {
            tail.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while finishing the previous batch", interrupted);
        } catch (ExecutionException failure) {
            pendingTail = CompletableFuture.completedFuture(null);
            BatchTail failed = runningTail;
            runningTail = null;
            if (failed == null) {
                throw new IllegalStateException("Finishing a batch failed", failure.getCause());
            }
            throw new TailFailure(failed, failure.getCause());
        }
    }

    /**
     * Thrown between head stages; generateBatch's finally then disposes the grid.
     */
    private void dropBatchIfServerStopping() {
        if (serverStopping) {
            throw new CancellationException("the server is stopping");
        }
    }

    private void dropTailIfDetached() {
        if (detached) {
            throw new CancellationException("the server stopped");
        }
    }

    /**
     * Head of a batch: builds the grid and runs structures, terrain, carvers, neighbour
     * preparation and features, then hands the grid to a BatchTail. Until hand-over, any exception
     * disposes the grid.
     */
    private BatchTail generateBatch(int index, int total, ChunkBatchPlan.Tile tile, LongSet done) {
        long batchStartedAt = System.currentTimeMillis();
        // Per-batch state is reset first, because a retried batch starts over.
        takenThisBatch = new HashMap<>();
        seamsCommitted = false;
        currentTileChunks = batchPlan.areaChunks(tile);
        currentPhase = 0;
        stageTimes.setLength(0);
        currentStageName = "Preparing batch";
        reportProgress();
        updateBossBar();

        log(String.format("[%d/%d] (%.1f%%) Starting Tile at Block [%d, %d] (Core Chunks: %dx%d = %d%s)...",
                index, total, getProgressPercent(),
                tile.minBlockX(), tile.minBlockZ(),
                tile.chunksX(), tile.chunksZ(), currentTileChunks,
                done.isEmpty() ? "" : ", " + done.size() + " that already exist are kept"));

        long[] core = corePositions(tile);
        LongSet ring = currentRing;
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, tile.minBlockX(), tile.minBlockZ(),
                tile.chunksX(), tile.chunksZ(), fusedTerrain && !safeMode, parallelSteps && !safeMode);
        grid.setArea(batchPlan::containsChunk);
        grid.setRing(ring);
        LongSet generate = new LongOpenHashSet(Math.max(16, core.length - done.size() + ring.size()));
        LongSet finished = new LongOpenHashSet();
        // Core chunks that continue from a stored featured copy are marked finished rather than
        // generated.
        for (long pos : core) {
            if (done.contains(pos)) {
                continue;
            }
            if (continues(pos)) {
                finished.add(pos);
            } else {
                generate.add(pos);
            }
        }
        generate.addAll(ring);
        grid.setTerrainNeed(generate, finished, pos -> SeamWrites.enabled && savedLikely(grid, pos),
                depth != PreGenConfig.Depth.TERRAIN);
        grid.setParallelFeatures(parallelFeatures && !safeMode);
        grid.setWorkerThreads(parallelThreads);
        // Set as the current grid before any stage runs.
        InMemoryChunkGrid.setCurrentGrid(grid);
        boolean handedOver = false;
        try {

        dropBatchIfServerStopping();
        Runnable progress = startStage(index, total, stage(1, "Structure Starts & References"), grid.getStructureStageChunks());
        grid.executeLayer(ChunkLayer.STRUCTURES, workerPool, progress);
        endStage();

        dropBatchIfServerStopping();
        progress = startStage(index, total, stage(2, "Biomes, Noise & Surface"), grid.getTerrainStageChunks());
        grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, workerPool, progress);
        endStage();
        terrainDiagnostics = grid.getTerrainDiagnostics();

        dropBatchIfServerStopping();
        progress = startStage(index, total, stage(3, "Caves & Aquifers"), grid.getCarverStageChunks());
        grid.executeLayer(ChunkLayer.CARVERS, workerPool, progress);
        endStage();
        // The first three stages overlap the previous tail; everything below reads or changes seam
        // state, so it waits here.
        awaitTail();
        // TERRAIN depth hands over straight after the carvers, with no seam or neighbour work.
        if (depth == PreGenConfig.Depth.TERRAIN) {
            BatchTail tail = new BatchTail(index, total, tile, grid, done, batchStartedAt,
                    List.of(), Map.of(), stageTimes.toString(), terrainDiagnostics,
                    grid.getTerrainNeedDiagnostics(), currentPhase);
            handedOver = true;
            return tail;
        }

        LongSet heldByServer = LongSets.EMPTY_SET;
        LongSet keptCore = new LongOpenHashSet();
        LongSet freshHalo = new LongOpenHashSet();
        // Without seam writes, pending writes are applied only to core chunks being generated.
        if (SeamWrites.enabled) {
            LongSet litOutside = new LongOpenHashSet();
            heldByServer = prepareNeighbors(grid, done, ring, keptCore, freshHalo, litOutside);
            if (batchPlan.coversRing()) {
                grid.setOutsideUnlit(litOutside);
            }
        } else {
            for (long pos : core) {
                List<SeamWrites.Write> taken = seams.take(pos);
                if (!taken.isEmpty() && !done.contains(pos)) {
                    takenThisBatch.put(pos, taken);
                    SeamWrites.applyToGenerating(
                            grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)), taken);
                }
            }
        }
        // Kept core chunks get no features, and the halo around them is snapshotted before
        // features run.
        grid.setFeatureSkip(keptCore);
        grid.snapshotHalo(keptCore);
        IntConsumer failureHook = testFailureBeforeFeatures;
        if (failureHook != null && !safeMode) {
            // join throws a CompletionException, which generateWithFallback unwraps like any
            // worker failure.
            CompletableFuture.runAsync(() -> failureHook.accept(index), workerPool).join();
        }
        dropBatchIfServerStopping();
        progress = startStage(index, total, stage(4, "Features Decoration"), grid.getFeatureStageChunks());
        grid.executePhased(ChunkLayer.FEATURES, workerPool, progress);
        endStage();
        featureDiagnostics = grid.getFeatureDiagnostics();
        String leftOut = grid.getTerrainNeedDiagnostics();
        if (!leftOut.isEmpty()) {
            featureDiagnostics = featureDiagnostics.isEmpty() ? leftOut
                    : featureDiagnostics + " | " + leftOut;
        }

        dropBatchIfServerStopping();
        // From here on, a failure is not retried on the fast path.
        seamsCommitted = true;
        // Each core chunk is handled; it counts as generated by this run unless it was kept.
        for (long pos : core) {
            seams.markHandled(pos, !done.contains(pos));
        }
        for (long ringPos : ringPositions(tile)) {
            seams.markHandled(ringPos, ring.contains(ringPos));
        }
        // Halo writes are split: writes into chunks already saved are returned, the rest carried
        // forward for later batches.
        Map<Long, List<SeamWrites.Write>> intoSaved = SeamWrites.enabled
                ? seams.route(grid.collectHaloWrites(workerPool), batchPlan, heldByServer::contains)
                : Map.of();
        List<WorldChunkIO.EncodedChunk> partGenerated = List.of();
        if (SeamWrites.enabled) {
            // Chunks with a neighbour not handled yet keep their final blocks in memory so a later
            // batch can adopt them.
            for (long pos : core) {
                if (!done.contains(pos) && seams.hasUnhandledNeighbor(pos, batchPlan)) {
                    seams.keepFinal(pos, grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
                }
            }
            for (long pos : ring) {
                if (seams.hasUnhandledNeighbor(pos, batchPlan)) {
                    seams.keepFinal(pos, grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
                }
            }
            // Fresh halo chunks with pending writes that cannot be merged later, are not stored
            // full and are not held are saved part-generated so the writes persist; marking them
            // read stops them being read back again.
            LongArrayList border = new LongArrayList();
            for (long neighbor : freshHalo) {
                if (SeamWrites.joinStoredChunks && seams.hasPending(neighbor)
                        && !seams.isMergeable(neighbor)
                        && !WorldChunkIO.isStored(storedAtStart.full(), neighbor)
                        && !heldByServer.contains(neighbor)) {
                    border.add(neighbor);
                    seams.markStoredRead(neighbor);
                }
            }
            partGenerated = grid.encodePartGenerated(border, workerPool);
            seams.countBorderSaved(border.size());
            seams.pruneFinals(batchPlan);
        }
        BatchTail tail = new BatchTail(index, total, tile, grid, done, batchStartedAt,
                partGenerated, intoSaved, stageTimes.toString(), terrainDiagnostics, featureDiagnostics,
                currentPhase);
        tail.ring = ring;
        handedOver = true;
        return tail;
        } finally {
            if (!handedOver) {
                grid.dispose();
            }
        }
    }

    /**
     * Tail of a batch: light, spawn, encode, then queue the writes and merges. It runs on the tail
     * thread when overlapped; the grid is always disposed and its light release awaited.
     */
    private void finishBatch(BatchTail tail, boolean overlapped) {
        int index = tail.index;
        int total = tail.total;
        ChunkBatchPlan.Tile tile = tail.tile;
        InMemoryChunkGrid grid = tail.grid;
        LongSet skip = tail.done;
        List<WorldChunkIO.EncodedChunk> partGenerated = tail.partGenerated;
        Map<Long, List<SeamWrites.Write>> intoSaved = tail.intoSaved;
        StringBuilder times = overlapped ? new StringBuilder(tail.headTimes) : stageTimes;
        CompletableFuture<Void> lightReleased;
        try {
        // Server-held chunks are asked for again here, at light time; this set decides what is
        // kept, replaced or left alone.
        LongSet heldAtLight = await(WorldChunkIO.findHeldByServer(level,
                        LongArrayList.wrap(grid.getTerrainPositions())),
                "the server's loaded chunk list");
        LongSet replaced = new LongOpenHashSet();
        LongSet kept = skip;
        boolean early = stopsEarly();
        // At early depths every held core chunk is kept.
        if (early) {
            kept = new LongOpenHashSet(skip);
            for (long pos : heldAtLight) {
                if (grid.isCore(pos)) {
                    kept.add(pos);
                }
            }
        } else if (!heldAtLight.isEmpty()) {
            // Otherwise held core chunks are replaced, unless existing chunks are kept and the
            // server holds them at full status.
            LongArrayList heldCore = new LongArrayList();
            for (long pos : heldAtLight) {
                if (grid.isCore(pos) && !skip.contains(pos)) {
                    heldCore.add(pos);
                }
            }
            LongSet heldFull = skipExistingChunks && !heldCore.isEmpty()
                    ? await(WorldChunkIO.findHeldFullByServer(level, heldCore), "the server's loaded chunk list")
                    : LongSets.EMPTY_SET;
            for (long pos : heldCore) {
                if (!heldFull.contains(pos)) {
                    replaced.add(pos);
                }
            }
            if (!heldFull.isEmpty()) {
                kept = new LongOpenHashSet(skip);
                kept.addAll(heldFull);
                seams.keptByServer(heldFull);
            }
        }
        int areaChunks = batchPlan.areaChunks(tile);

        if (!early) {
            grid.setLightOwnership(heldAtLight, replaced);
            if (seamRelight && batchPlan.coversRing()) {
                relightBesideWrites(grid, intoSaved, heldAtLight);
            }
            dropTailIfDetached();
            // A stage uses the normal stage progress when not overlapped, and the tail's own
            // progress when overlapped.
            Runnable progress = startTailStage(tail, overlapped, stage(5, "Lighting"), grid.getCoreTotalChunks());
            grid.executePhased(ChunkLayer.LIGHTING, tailPool, progress);
            endTailStage(tail, overlapped, times);

            dropTailIfDetached();
            // Only chunks not kept get mobs.
            progress = startTailStage(tail, overlapped, stage(6, "Mob Spawning"), areaChunks - kept.size());
            grid.executeSpawn(tailPool, kept, progress);
            endTailStage(tail, overlapped, times);
        }

        dropTailIfDetached();
        Runnable progress = startTailStage(tail, overlapped, "Saving: encoding chunks", areaChunks - kept.size());
        List<WorldChunkIO.EncodedChunk> encoded;
        // Early depths save the core chunks that aren't kept as part-generated.
        if (early) {
            LongArrayList unfinished = new LongArrayList();
            for (long pos : grid.getCorePositions()) {
                if (!kept.contains(pos)) {
                    unfinished.add(pos);
                }
            }
            encoded = grid.encodePartGenerated(unfinished, tailPool);
        } else {
            encoded = grid.encodeForSaving(tailPool, kept, progress);
        }
        endTailStage(tail, overlapped, times);
        // Ring chunks are saved only at FULL depth.
        List<WorldChunkIO.EncodedChunk> ringChunks = early || tail.ring.isEmpty()
                ? List.of() : grid.encodeRing(tail.ring, tailPool);

        // Light the grid spread into neighbouring saved chunks, except ring chunks, unmergeable
        // ones and server-held ones.
        Map<Long, GridLight.ChunkLight> lightIntoSaved = new HashMap<>();
        if (!early) {
            for (Map.Entry<Long, GridLight.ChunkLight> reached
                    : grid.getOutsideLight().entrySet()) {
                long pos = reached.getKey();
                if (!tail.ring.contains(pos) && seams.isMergeable(pos)
                        && !heldAtLight.contains(pos)) {
                    lightIntoSaved.put(pos, reached.getValue());
                }
            }
        }

        IntConsumer tailHook = testFailureInTail;
        if (tailHook != null) {
            tailHook.accept(index);
        }

        dropTailIfDetached();
        // Replaced loaded chunks and writes into generated chunks are applied to the live level
        // before disk writes are queued.
        LoadedChunkRegeneration.applyLit(level, grid, replaced);
        LoadedChunkRegeneration.applyWrites(level, seams.intoGenerated(intoSaved));
        LOGGER.debug(grid.getEncodeDiagnostics()
                + String.format(" | Spawned mobs: %d", grid.getSpawnedEntities()));
        keptExistingChunks.addAndGet(kept.size());
        List<ChunkPos> lodChunks = lodExport != null && !early
                ? encoded.stream().map(WorldChunkIO.EncodedChunk::pos).toList() : List.of();
        // Set before the write starts, so redoTail refuses to repeat a batch whose writes may be
        // underway.
        tail.writesQueued = true;
        submitWrites(index, total, encoded, !overlapped);
        if (!partGenerated.isEmpty()) {
            WorldChunkIO.PendingWrite border = chunkIO.writeBorder(partGenerated);
            // The combined future completes only when both are done, and it fails if either fails;
            // its value stays the main write's result.
            pendingWrite = pendingWrite.thenCombine(border.done(), (write, saved) -> write);
        }
        if (!ringChunks.isEmpty()) {
            WorldChunkIO.PendingWrite ringWrite = chunkIO.write(ringChunks, false);
            pendingWrite = pendingWrite.thenCombine(ringWrite.done(), (write, saved) -> write);
            seams.countRingSaved(ringChunks.size());
        }
        Map<Long, GridLight.ChunkLight> relit = new HashMap<>();
        if (!early) {
            for (Map.Entry<Long, GridLight.ChunkLight> again : grid.getRelit().entrySet()) {
                long pos = again.getKey();
                if (seams.isMergeable(pos) && !heldAtLight.contains(pos)) {
                    relit.put(pos, again.getValue());
                }
            }
        }
        if (!intoSaved.isEmpty() || !lightIntoSaved.isEmpty() || !relit.isEmpty()) {
            int bottomLightSection = level.getLightEngine().getMinLightSection();
            // A failed merge is logged and counted as 0 chunks, so it does not fail pendingWrite.
            CompletableFuture<Integer> merge = chunkIO.mergeIntoSaved(
                            intoSaved, lightIntoSaved, relit, bottomLightSection)
                    .exceptionally(mergeFailure -> {
                        LOGGER.warn("[PreGen] Could not merge feature edges into earlier batches",
                                mergeFailure);
                        return 0;
                    });
            pendingWrite = pendingWrite.thenCombine(merge, (write, merged) -> {
                LOGGER.debug("  [{}/{}] Merged feature edges into {} chunks of earlier batches",
                        index, total, merged);
                return write;
            });
        }

        // Not done while the server stops or at early depths.
        if (lodExport != null && !serverStopping && !early) {
            double waited = lodExport.export(grid, lodChunks, heldAtLight);
            if (waited >= 0.05) {
                LOGGER.info("  [{}/{}] Waited {}s for LoD mods to take the saved chunks",
                        index, total, String.format(Locale.ROOT, "%.1f", waited));
            }
        }

        // Counters and finished flag change together, so startStage never counts this tile both as
        // finished and as an overlapped tail.
        synchronized (progressLock) {
            completedChunksCount += areaChunks;
            completedBatchesCount++;
            tail.finished = true;
        }
        reportProgress();
        } finally {
            // dispose runs even when the tail fails; its future lets redoTail wait for the light
            // release.
            lightReleased = grid.dispose();
            tail.lightReleased = lightReleased;
        }
        awaitLightRelease(lightReleased, index, total);
        // Skipped once cancelled.
        if (releaseMemoryEachBatch && !isCancelled) {
            releaseMemory(false, index);
        }

        long batchElapsed = System.currentTimeMillis() - tail.startedAt;
        
        log(String.format("[%d/%d] Completed Tile in %.1fs | Total: %.1f%% (%d/%d chunks) | ETA: %s | RAM: %dMB",
                index, total, batchElapsed / 1000.0,
                getProgressPercent(), completedChunksCount, getTotalWorldChunks(),
                getEstimatedRemainingTime(), usedHeapMegabytes()));
        LOGGER.info("  [{}/{}] Step times: {} | {} | {}",
                index, total, times, tail.terrainDiagnostics, tail.featureDiagnostics);

        updateBossBar();
    }

    /**
     * When overlapped, the tail keeps its own StageProgress instead of replacing the head's
     * activeStage; its phases continue from firstPhase.
     */
    private Runnable startTailStage(BatchTail tail, boolean overlapped, String name, int totalChunks) {
        if (!overlapped) {
            return startStage(tail.index, tail.total, name, totalChunks);
        }
        StageProgress stage = new StageProgress(name, totalChunks);
        StageProgress previous = tail.stage;
        stage.tileChunks = batchPlan.areaChunks(tail.tile);
        stage.phase = previous == null ? tail.firstPhase : previous.phase + 1;
        tail.stage = stage;
        return stage.done::incrementAndGet;
    }

    /**
     * Sets done to total so the tail's fraction reads the whole stage.
     */
    private void endTailStage(BatchTail tail, boolean overlapped, StringBuilder times) {
        if (!overlapped) {
            endStage();
            return;
        }
        StageProgress stage = tail.stage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(times, stage);
        stage.done.set(stage.total);
    }

    /**
     * The array is sized by areaChunks(tile), which must equal the number of the tile's chunks
     * that containsChunk accepts.
     */
    private long[] corePositions(ChunkBatchPlan.Tile tile) {
        int minX = Math.floorDiv(tile.minBlockX(), 16);
        int minZ = Math.floorDiv(tile.minBlockZ(), 16);
        long[] positions = new long[batchPlan.areaChunks(tile)];
        int index = 0;
        for (int cx = minX; cx < minX + tile.chunksX(); cx++) {
            for (int cz = minZ; cz < minZ + tile.chunksZ(); cz++) {
                if (batchPlan.containsChunk(cx, cz)) {
                    positions[index++] = Mc.pack(cx, cz);
                }
            }
        }
        return positions;
    }

    /**
     * Waits for the previous write so only one write is queued at a time. Existing chunks are
     * overwritten only when they are not kept and the depth is FULL.
     */
    private void submitWrites(int index, int total, List<WorldChunkIO.EncodedChunk> encoded, boolean showStage) {
        awaitPendingWrites(showStage);
        long submittedAt = System.nanoTime();
        List<ChunkPos> positions = encoded.stream().map(WorldChunkIO.EncodedChunk::pos).toList();
        boolean early = stopsEarly();
        WorldChunkIO.PendingWrite writes = chunkIO.write(encoded, !skipExistingChunks && !early);
        pendingWriteResult = writes.progress();
        // Runs when the write completes: updates counters and the save record and fires the event.
        // A failure is only logged here; awaitPendingWrites rethrows it.
        pendingWrite = writes.done().whenComplete((result, failure) -> {
            if (failure != null) {
                LOGGER.error("[PreGen] Saving tile {} failed", index, failure);
                return;
            }
            writtenChunks.addAndGet(result.written);
            keptExistingChunks.addAndGet(result.skippedExisting);
            PreGenSaveFile record = saveFile;
            if (record != null) {
                // Early-depth chunks are recorded separately from finished ones.
                if (early) {
                    record.markEarly(positions);
                } else {
                    record.markDone(positions);
                }
                record.clearAutoResumes();
                writeSaveFile();
            }
            if (!early) {
                PregenApiImpl.fireChunksSaved(level, positions);
            }
            log(String.format("  [%d/%d] Saved %d chunks to %d region files in %.1fs (disk %.1fs)%s",
                    index, total, result.written, result.regions,
                    (System.nanoTime() - submittedAt) / 1e9,
                    result.ioNanos / 1e9,
                    result.skippedExisting > 0
                            ? ", kept " + result.skippedExisting + " the server saved meanwhile" : ""));
        });
    }

    private void awaitPendingWrites() {
        awaitPendingWrites(true);
    }

    /**
     * A finished future is joined, so a failed write throws here. Otherwise it polls every 10 s,
     * updating progress and the stage name. It gives up when the server is not running or the
     * thread is interrupted, and the stage name is restored.
     */
    private void awaitPendingWrites(boolean showStage) {
        CompletableFuture<WorldChunkIO.WriteResult> pending = pendingWrite;
        if (pending == null || pending.isDone()) {
            if (pending != null) {
                pending.join();
            }
            return;
        }
        String stage = currentStageName;
        long startedAt = System.nanoTime();
        try {
            for (;;) {
                WorldChunkIO.WriteResult progress = pendingWriteResult;
                if (showStage) {
                    currentStageName = progress == null ? "Saving to disk"
                            : String.format("Saving to disk (%d/%d chunks)",
                                    progress.processed(), progress.total);
                }
                try {
                    pending.get(10, TimeUnit.SECONDS);
                    return;
                } catch (TimeoutException stillWriting) {
                    if (level != null && !level.getServer().isRunning()) {
                        log("[PreGen] Server is stopping; unsaved generated chunks will be generated normally later.");
                        return;
                    }
                    if (progress != null) {
                        LOGGER.debug(String.format("  Saving to disk: %d/%d chunks, %d/%d region files (%.0fs)",
                                progress.processed(), progress.total,
                                progress.regionsDone, progress.regions,
                                (System.nanoTime() - startedAt) / 1e9));
                    }
                    reportProgress();
                    updateBossBar();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException failure) {
                    throw new IllegalStateException("Saving chunks failed", failure.getCause());
                }
            }
        } finally {
            if (showStage) {
                currentStageName = stage;
            }
        }
    }

    /**
     * Skipped once cancelled or when the server is down; a timeout after 2 minutes or a failure is
     * only logged.
     */
    private void awaitLightRelease(CompletableFuture<Void> released, int index, int total) {
        if (isCancelled || !level.getServer().isRunning()) {
            return;
        }
        try {
            released.get(2, TimeUnit.MINUTES);
        } catch (TimeoutException timeout) {
            LOGGER.warn("[PreGen] [{}/{}] The light engine did not release the batch's light "
                    + "within 2 minutes", index, total);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException failure) {
            LOGGER.warn("[PreGen] [{}/{}] Releasing the batch's light failed",
                    index, total, failure.getCause());
        }
    }

    /**
     * Waits up to 2 minutes; a timeout, interrupt or failure becomes an IllegalStateException that
     * names what was awaited.
     */
    private static <T> T await(CompletableFuture<T> future, String what) {
        try {
            return future.get(2, TimeUnit.MINUTES);
        } catch (TimeoutException timeout) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", timeout);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, interrupted);
        } catch (ExecutionException failure) {
            throw new IllegalStateException(what + " failed", failure.getCause());
        }
    }

    /**
     * Makes the new stage active and returns the callback workers run once per chunk.
     */
    private Runnable startStage(int batchIndex, int totalBatches, String name, int totalChunks) {
        StageProgress stage = new StageProgress(name, totalChunks);
        // Read under the lock so a tail finishing at the same moment is counted exactly once.
        synchronized (progressLock) {
            BatchTail tail = runningTail;
            stage.overlappedTail = tail != null && !tail.finished ? tail : null;
            stage.baseChunks = completedChunksCount
                    + (stage.overlappedTail != null ? batchPlan.areaChunks(stage.overlappedTail.tile) : 0);
        }
        stage.tileChunks = currentTileChunks;
        stage.phase = currentPhase++;
        activeStage = stage;
        currentStageName = name;
        reportProgress();
        updateBossBar();
        return () -> onChunkDoneInStage(stage);
    }

    /**
     * Callbacks from a stage that is no longer active are ignored.
     */
    private void onChunkDoneInStage(StageProgress stage) {
        if (activeStage != stage) {
            return;
        }
        stage.done.incrementAndGet();
        if (stage.total > 0 && activeStage == stage) {
            reportProgress();
        }
    }

    /**
     * done is set to total so the stage ends at 100% even if fewer callbacks came.
     */
    private void endStage() {
        StageProgress stage = activeStage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(stageTimes, stage);
        stage.done.set(stage.total);
        reportProgress();
        updateBossBar();
    }

    /**
     * Appends entries such as "Lighting 3.2s", separated by " | ".
     */
    private static void appendStageTime(StringBuilder times, StageProgress stage) {
        times.append(times.length() == 0 ? "" : " | ")
                .append(shortStageName(stage.name))
                .append(' ')
                .append(String.format("%.1fs", (stage.endedAt - stage.startedAt) / 1000.0));
    }

    /**
     * "Stage 5/6: Lighting" becomes "Lighting"; names without ": " are kept whole.
     */
    private static String shortStageName(String name) {
        int colon = name.indexOf(": ");
        return colon >= 0 ? name.substring(colon + 2) : name;
    }

    /**
     * Does nothing while the server stops or while a refresh is still queued; the work runs on the
     * server thread.
     */
    private void updateBossBar() {
        if (level == null || serverStopping) return;
        if (!bossBarPending.compareAndSet(false, true)) return;

        level.getServer().execute(() -> {
            try {
                String stopped = stoppedMessage;
                // After a run ends without completion or a stop message, the bar is not updated.
                if (!isRunning && !generationCompleted && stopped == null) {
                    return;
                }

                if (bossBar == null) {
                    bossBar = Mc.bossBar(
                            Component.literal("Ultra Fast Pregen"),
                            BossEvent.BossBarColor.GREEN,
                            BossEvent.BossBarOverlay.PROGRESS);
                }
                
                double percent = getProgressPercent();
                String name;
                if (generationCompleted) {
                    name = String.format("%s: done in %s", "Ultra Fast Pregen",
                            formatDuration(getElapsedMillis()));
                } else if (stopped != null) {
                    name = stopped;
                    bossBar.setColor(failed ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
                } else {
                    name = String.format("%s %.1f%% | %.1f chunks/s | ETA %s", "Ultra Fast Pregen",
                            percent, getChunksPerSecond(), getEstimatedRemainingTime());
                }
                bossBar.setName(Component.literal(name));
                // Clamped to 0..1, which setProgress expects.
                bossBar.setProgress((float) Math.max(0.0, Math.min(1.0, percent / 100.0)));

                // Players passing Mc.gamemaster get the bar; all others are removed from it.
                for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                    if (Mc.gamemaster(player)) {
                        bossBar.addPlayer(player);
                    } else {
                        bossBar.removePlayer(player);
                    }
                }
            } finally {
                // Cleared in finally so an exception can't block later refreshes.
                bossBarPending.set(false);
            }
        });
    }

    /**
     * Removes the bar 5 s after completion or 15 s after a stop, on the server thread.
     */
    private void hideBossBar() {
        if (level == null || serverStopping) return;
        MinecraftServer server = level.getServer();

        // Leave the bar up a while so players see the outcome; a stopped or failed run stays longer.
        CompletableFuture.delayedExecutor(generationCompleted ? 5L : 15L, TimeUnit.SECONDS)
                .execute(() -> server.execute(() -> {
                    if (bossBar != null) {
                        bossBar.removeAllPlayers();
                    }
                }));
    }

    /**
     * Every message goes to both the logger and the callback.
     */
    private void log(String message) {
        LOGGER.info(message);
        progressCallback.accept(message);
    }
}
