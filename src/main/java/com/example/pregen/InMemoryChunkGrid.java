package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * One batch's chunks generated in memory: the tile's chunks plus a halo of one chunk that their
 * features write into and their light reads, and around those the chunks whose structure starts
 * the terrain and features look up. Each status runs as Minecraft runs it, through its own
 * {@link ChunkStatusTasks} over {@code WorldGenRegion} views of the grid.
 */
final class InMemoryChunkGrid {
    /** Structure starts are looked up this many chunks around a chunk, as Minecraft does. */
    private static final int STRUCTURE_REACH = 8;

    /** Which chunks belong to the run's area. */
    interface Area {
        boolean contains(int chunkX, int chunkZ);
    }

    /** The worker threads generation runs on. */
    static final class WorkerThread extends Thread {
        WorkerThread(Runnable task, String name) {
            super(task, name);
        }
    }

    /** The grid the run generates now, for code that needs the batch in work. */
    private static volatile InMemoryChunkGrid currentGrid;

    private final ServerLevel level;
    private final WorldGenContext context;
    private final GridLight light;
    private final int minChunkX;
    private final int minChunkZ;
    private final int chunksX;
    private final int chunksZ;
    private final boolean fused;
    private final boolean parallel;
    private Area area = (x, z) -> true;
    private LongSet ring = LongSets.EMPTY_SET;
    private boolean parallelFeatures;
    /** Every chunk of the grid: the terrain chunks, and around them the structure-start chunks. */
    private final Long2ObjectMap<ProtoChunk> chunks = new Long2ObjectOpenHashMap<>();
    /** The tile and its halo: the chunks that may get terrain. */
    private final LongArrayList terrain = new LongArrayList();
    private final LongSet generate = new LongOpenHashSet();
    private final LongSet finished = new LongOpenHashSet();
    private final LongSet terrainNow = new LongOpenHashSet();
    private final LongSet terrainLater = new LongOpenHashSet();
    private final LongSet adopted = new LongOpenHashSet();
    private final LongSet continued = new LongOpenHashSet();
    private final LongSet featureSkip = new LongOpenHashSet();
    private final Map<Long, SeamWrites.Final> haloSnapshot = new HashMap<>();
    private LongSet outsideUnlit = LongSets.EMPTY_SET;
    private final LongSet relight = new LongOpenHashSet();
    private final LongSet relightTargets = new LongOpenHashSet();
    private final LongSet lit = new LongOpenHashSet();
    private final Map<Long, GridLight.ChunkLight> outsideLight = new ConcurrentHashMap<>();
    private final Map<Long, GridLight.ChunkLight> relitLight = new ConcurrentHashMap<>();
    private final LongSet notOwned = new LongOpenHashSet();
    private final AtomicInteger spawned = new AtomicInteger();
    private final AtomicLong encodedBytes = new AtomicLong();
    private final AtomicInteger encodedChunks = new AtomicInteger();
    private long terrainNanos;
    private long featureNanos;
    private int completedLater;

    InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ, int chunksX, int chunksZ,
            boolean fused, boolean parallel) {
        this.level = level;
        this.minChunkX = Math.floorDiv(minBlockX, 16);
        this.minChunkZ = Math.floorDiv(minBlockZ, 16);
        this.chunksX = chunksX;
        this.chunksZ = chunksZ;
        this.fused = fused;
        this.parallel = parallel;
        // The grid lights its own chunks: the level's light engine holds the server's.
        this.light = new GridLight(level);
        this.context = new WorldGenContext(level, level.getChunkSource().getGenerator(), light.engine);
        for (int x = minChunkX - 1; x <= minChunkX + chunksX; x++) {
            for (int z = minChunkZ - 1; z <= minChunkZ + chunksZ; z++) {
                terrain.add(Mc.pack(x, z));
            }
        }
    }

    static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
    }

    void setArea(Area area) {
        this.area = area;
    }

    void setRing(LongSet ring) {
        this.ring = ring;
    }

    /**
     * Which chunks need terrain: those to generate, and with {@code needsHalo} their neighbours,
     * whose terrain features write into. A neighbour that is likely saved is adopted from its saved
     * copy instead; {@link #completeTerrain} generates the ones that were not. {@code finished}
     * chunks bring their terrain from storage.
     */
    void setTerrainNeed(LongSet generate, LongSet finished, LongPredicate savedLikely, boolean needsHalo) {
        this.generate.addAll(generate);
        this.finished.addAll(finished);
        terrainNow.addAll(generate);
        if (needsHalo) {
            LongSet inGrid = new LongOpenHashSet(terrain);
            for (long pos : generate) {
                for (long beside : neighbours(pos)) {
                    if (inGrid.contains(beside) && !generate.contains(beside) && !finished.contains(beside)) {
                        (savedLikely.test(beside) ? terrainLater : terrainNow).add(beside);
                    }
                }
            }
            terrainLater.removeAll(terrainNow);
        }
        LongSet reach = new LongOpenHashSet();
        for (long pos : terrain) {
            if (terrainNow.contains(pos) || terrainLater.contains(pos) || finished.contains(pos)) {
                for (int dx = -STRUCTURE_REACH; dx <= STRUCTURE_REACH; dx++) {
                    for (int dz = -STRUCTURE_REACH; dz <= STRUCTURE_REACH; dz++) {
                        reach.add(Mc.pack(ChunkPos.getX(pos) + dx, ChunkPos.getZ(pos) + dz));
                    }
                }
            }
        }
        reach.addAll(terrain);
        for (long pos : reach) {
            chunks.put(pos, Mc.newProtoChunk(level, new ChunkPos(pos), level));
        }
    }

    private static long[] neighbours(long pos) {
        long[] around = new long[8];
        int i = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    around[i++] = Mc.pack(ChunkPos.getX(pos) + dx, ChunkPos.getZ(pos) + dz);
                }
            }
        }
        return around;
    }

    void setParallelFeatures(boolean parallel) {
        this.parallelFeatures = parallel;
    }

    void setWorkerThreads(int threads) {
        // Every step hands one task per chunk to the pool, whatever its size.
    }

    int getStructureStageChunks() {
        return terrainNow.size() + terrainLater.size() + finished.size();
    }

    int getTerrainStageChunks() {
        return terrainNow.size();
    }

    int getCarverStageChunks() {
        return terrainNow.size();
    }

    int getFeatureStageChunks() {
        return featureChunks().size();
    }

    private LongArrayList featureChunks() {
        LongArrayList featured = new LongArrayList();
        for (long pos : generate) {
            if (!featureSkip.contains(pos) && !continued.contains(pos)) {
                featured.add(pos);
            }
        }
        return featured;
    }

    /** One step over a chunk, as Minecraft runs it for {@code status}. */
    private interface Step {
        CompletableFuture<ChunkAccess> run(WorldGenContext context, ChunkStatus status,
                StaticCache2D<ChunkAccess> cache, ChunkAccess chunk);
    }

    private void step(long pos, ChunkStatus status, Step step, int reach) {
        ProtoChunk chunk = chunks.get(pos);
        StaticCache2D<ChunkAccess> cache = StaticCache2D.create(ChunkPos.getX(pos), ChunkPos.getZ(pos), reach,
                (x, z) -> chunks.get(Mc.pack(x, z)));
        step.run(context, status, cache, chunk).join();
        if (!chunk.getPersistedStatus().isOrAfter(status)) {
            chunk.setPersistedStatus(status);
        }
    }

    /** Runs the layer over its chunks, each once, on the executor when the grid runs in parallel. */
    void executeLayer(ChunkLayer layer, Executor executor, Runnable progress) {
        long started = System.nanoTime();
        switch (layer) {
            case STRUCTURES -> {
                forEach(LongArrayList.wrap(chunks.keySet().toLongArray()), executor, null,
                        pos -> step(pos, ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::generateStructureStarts, 0));
                LongArrayList referenced = new LongArrayList(terrainNow);
                referenced.addAll(terrainLater);
                for (long pos : finished) {
                    referenced.add(pos);
                }
                forEach(referenced, executor, progress, pos -> step(pos, ChunkStatus.STRUCTURE_REFERENCES,
                        ChunkStatusTasks::generateStructureReferences, STRUCTURE_REACH));
            }
            case TERRAIN_PIPELINE -> {
                forEach(new LongArrayList(terrainNow), executor, progress, this::terrainOf);
                terrainNanos += System.nanoTime() - started;
            }
            case CARVERS -> forEach(new LongArrayList(terrainNow), executor, progress, this::carve);
            default -> throw new IllegalArgumentException(layer + " runs phased");
        }
    }

    private void terrainOf(long pos) {
        if (fused) {
            // One pass: biomes, the cell-skipping noise fill and the surface, without the
            // generator's createBiomes and fillFromNoise.
            step(pos, ChunkStatus.SURFACE, com.example.pregen.terrain.FastNoiseFill::terrain, STRUCTURE_REACH);
            return;
        }
        step(pos, ChunkStatus.BIOMES, ChunkStatusTasks::generateBiomes, STRUCTURE_REACH);
        step(pos, ChunkStatus.NOISE, ChunkStatusTasks::generateNoise, STRUCTURE_REACH);
        step(pos, ChunkStatus.SURFACE, ChunkStatusTasks::generateSurface, STRUCTURE_REACH);
    }

    private void carve(long pos) {
        step(pos, ChunkStatus.CARVERS, ChunkStatusTasks::generateCarvers, STRUCTURE_REACH);
    }

    /**
     * Runs the layer in nine phases, by chunk coordinates modulo 3, so that no two chunks that run
     * at once share a neighbour: a chunk's features write one chunk around it.
     */
    void executePhased(ChunkLayer layer, Executor executor, Runnable progress) {
        long started = System.nanoTime();
        LongArrayList targets = switch (layer) {
            case FEATURES -> featureChunks();
            case LIGHTING -> lightTargets();
            default -> throw new IllegalArgumentException(layer + " is not phased");
        };
        boolean inParallel = layer == ChunkLayer.FEATURES ? parallelFeatures
                : parallel && WorldgenCompat.parallelLightAllowed();
        for (int phase = 0; phase < 9; phase++) {
            LongArrayList now = new LongArrayList();
            for (long pos : targets) {
                if (Math.floorMod(ChunkPos.getX(pos), 3) * 3 + Math.floorMod(ChunkPos.getZ(pos), 3) == phase) {
                    now.add(pos);
                }
            }
            if (layer == ChunkLayer.FEATURES) {
                forEach(now, inParallel ? executor : null, progress,
                        pos -> step(pos, ChunkStatus.FEATURES, fused ? com.example.pregen.terrain.FastNoiseFill::features
                                : ChunkStatusTasks::generateFeatures, STRUCTURE_REACH));
            } else {
                forEach(now, inParallel ? executor : null, progress, this::lightChunk);
            }
        }
        if (layer == ChunkLayer.FEATURES) {
            featureNanos += System.nanoTime() - started;
        } else {
            lightAround();
        }
    }

    /** Runs {@code task} for every position, on the executor or here, and waits for all. */
    private void forEach(LongArrayList positions, Executor executor, Runnable progress, java.util.function.LongConsumer task) {
        Executor runner = parallel && executor != null ? executor : Runnable::run;
        List<CompletableFuture<Void>> running = new ArrayList<>(positions.size());
        for (long pos : positions) {
            running.add(CompletableFuture.runAsync(() -> {
                task.accept(pos);
                if (progress != null) {
                    progress.run();
                }
            }, runner));
        }
        CompletableFuture.allOf(running.toArray(CompletableFuture[]::new)).join();
    }

    String getTerrainDiagnostics() {
        return String.format("terrain %d chunks (%s, %.1fs)", terrainNow.size(),
                fused ? "fused" : "per status", terrainNanos / 1e9);
    }

    String getFeatureDiagnostics() {
        return String.format("features %d chunks in 9 phases (%.1fs)", getFeatureStageChunks(), featureNanos / 1e9);
    }

    String getEncodeDiagnostics() {
        return String.format("Encoded %d chunks, %d KB", encodedChunks.get(), encodedBytes.get() / 1024);
    }

    String getTerrainNeedDiagnostics() {
        if (terrainLater.isEmpty()) {
            return "";
        }
        return String.format("halo: %d adopted from storage, %d generated after all",
                terrainLater.size() - completedLater, completedLater);
    }

    long[] getTerrainPositions() {
        return terrain.toLongArray();
    }

    /** A tile chunk inside the area. */
    boolean isCore(long pos) {
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        return x >= minChunkX && x < minChunkX + chunksX && z >= minChunkZ && z < minChunkZ + chunksZ
                && area.contains(x, z);
    }

    long[] getCorePositions() {
        LongArrayList core = new LongArrayList();
        for (long pos : terrain) {
            if (isCore(pos)) {
                core.add(pos);
            }
        }
        return core.toLongArray();
    }

    int getCoreTotalChunks() {
        return getCorePositions().length;
    }

    /** The light the grid computed for the chunk. */
    GridLight.ChunkLight lightOf(long pos) {
        return light.lightOf(pos);
    }

    ChunkAccess getChunk(int chunkX, int chunkZ) {
        return chunks.get(Mc.pack(chunkX, chunkZ));
    }

    /** Takes a saved chunk's final blocks in place of generating its terrain. */
    void adoptSaved(long pos, SeamWrites.Final blocks) {
        ProtoChunk chunk = chunks.get(pos);
        if (chunk == null) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length && i < blocks.sections().length; i++) {
            sections[i] = new LevelChunkSection(blocks.sections()[i].copy());
        }
        chunk.setPersistedStatus(ChunkStatus.FEATURES);
        adopted.add(pos);
    }

    /**
     * Finishes a featured stored chunk as it is stored: its blocks, post-processing and entities come
     * from the stored copy, and only light, mobs and saving remain. False when it cannot be read.
     */
    boolean continueSaved(long pos, CompoundTag stored, SeamWrites.Final blocks) {
        ProtoChunk chunk;
        try {
            chunk = Mc.parseStored(level, stored).read(level, new ChunkPos(pos));
        } catch (RuntimeException unreadable) {
            return false;
        }
        ChunkStatus status = chunk.getPersistedStatus();
        if (!status.isOrAfter(ChunkStatus.FEATURES) || status.isOrAfter(ChunkStatus.FULL)) {
            return false;
        }
        chunk.setPersistedStatus(ChunkStatus.FEATURES);
        chunks.put(pos, chunk);
        continued.add(pos);
        return true;
    }

    boolean isAdopted(long pos) {
        return adopted.contains(pos);
    }

    /**
     * Generates the terrain of the neighbours that were expected to be saved but were not, and of
     * the stored chunks that could not be finished as they were, which are then generated whole.
     */
    void completeTerrain(Executor executor) {
        LongArrayList missing = new LongArrayList();
        for (long pos : terrainLater) {
            if (!adopted.contains(pos)) {
                missing.add(pos);
            }
        }
        completedLater = missing.size();
        for (long pos : finished) {
            if (!continued.contains(pos)) {
                missing.add(pos);
                generate.add(pos);
            }
        }
        forEach(missing, executor, null, pos -> {
            terrainOf(pos);
            carve(pos);
        });
    }

    void setFeatureSkip(LongSet kept) {
        featureSkip.addAll(kept);
    }

    /** Copies the blocks of every chunk that gets no features of its own, to find what features write into it. */
    void snapshotHalo(LongSet kept) {
        LongSet featured = new LongOpenHashSet(featureChunks());
        for (long pos : terrain) {
            ProtoChunk chunk = chunks.get(pos);
            if (chunk != null && !featured.contains(pos) && chunk.getPersistedStatus().isOrAfter(ChunkStatus.CARVERS)) {
                haloSnapshot.put(pos, SeamWrites.blocksOf(chunk, true));
            }
        }
    }

    /** The blocks features wrote into the chunks that got no features of their own, per chunk. */
    Map<Long, List<SeamWrites.Write>> collectHaloWrites(Executor executor) {
        Map<Long, List<SeamWrites.Write>> writes = new ConcurrentHashMap<>();
        forEach(LongArrayList.wrap(haloSnapshot.keySet().stream().mapToLong(Long::longValue).toArray()), executor, null, pos -> {
            ChunkAccess chunk = chunks.get(pos);
            List<SeamWrites.Write> changed = SeamWrites.diff(chunk.getPos(), haloSnapshot.get(pos),
                    SeamWrites.blocksOf(chunk, false));
            if (!changed.isEmpty()) {
                writes.put(pos, changed);
            }
        });
        haloSnapshot.clear();
        return new HashMap<>(writes);
    }

    /** Stored full chunks beside the grid, outside the area, whose light the grid's light reaches. */
    void setOutsideUnlit(LongSet positions) {
        this.outsideUnlit = positions;
    }

    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        return outsideLight;
    }

    /**
     * Stored chunks in the grid beside newly generated ones, lit again with them; {@code ring} gives
     * the blocks around them, and {@code dark} the ones without light of their own.
     */
    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        this.relight.addAll(relight);
        addContext(ring);
    }

    /** More chunks to light again: in the grid ({@code more}) and read from storage ({@code targets}). */
    void addSeamRelight(LongSet more, Map<Long, SeamWrites.Final> targets, Map<Long, SeamWrites.Final> ring,
            LongSet dark) {
        relight.addAll(more);
        addContext(targets);
        relightTargets.addAll(targets.keySet());
        addContext(ring);
    }

    private void addContext(Map<Long, SeamWrites.Final> blocks) {
        blocks.forEach((pos, known) -> {
            if (!terrain.contains(pos)) {
                ProtoChunk chunk = Mc.newProtoChunk(level, new ChunkPos(pos), level);
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length && i < known.sections().length; i++) {
                    sections[i] = new LevelChunkSection(known.sections()[i].copy());
                }
                light.add(pos, chunk);
            }
        });
    }

    boolean isRelit(long pos) {
        return relight.contains(pos) || relightTargets.contains(pos);
    }

    Map<Long, GridLight.ChunkLight> getRelit() {
        return relitLight;
    }

    /** Whether the grid has the chunk's blocks for lighting. */
    boolean hasLightBlocks(long pos) {
        return light.getChunkForLighting(ChunkPos.getX(pos), ChunkPos.getZ(pos)) != null;
    }

    /** Chunks the server holds and keeps are not the grid's to light or save. */
    void setLightOwnership(LongSet held, LongSet replaced) {
        for (long pos : held) {
            if (!replaced.contains(pos)) {
                notOwned.add(pos);
            }
        }
    }

    /** The core chunks this batch finishes, and the ring. */
    private LongArrayList lightTargets() {
        for (long pos : terrain) {
            ProtoChunk chunk = chunks.get(pos);
            if (chunk != null && chunk.getPersistedStatus().isOrAfter(ChunkStatus.CARVERS)) {
                light.add(pos, chunk);
            }
        }
        LongArrayList targets = new LongArrayList();
        for (long pos : getCorePositions()) {
            if ((generate.contains(pos) || continued.contains(pos)) && !notOwned.contains(pos)) {
                targets.add(pos);
            }
        }
        return targets;
    }

    private void lightChunk(long pos) {
        light.light(pos);
        ProtoChunk chunk = chunks.get(pos);
        chunk.setLightCorrect(true);
        chunk.setPersistedStatus(ChunkStatus.LIGHT);
        synchronized (lit) {
            lit.add(pos);
        }
    }

    /** The light of the stored chunks beside the grid and of the ones to light again. */
    private void lightAround() {
        for (long pos : outsideUnlit) {
            if (hasLightBlocks(pos)) {
                light.light(pos);
                outsideLight.put(pos, light.lightOf(pos));
                lit.add(pos);
            }
        }
        for (long pos : relight) {
            light.light(pos);
            relitLight.put(pos, light.lightOf(pos));
            lit.add(pos);
        }
        for (long pos : relightTargets) {
            light.light(pos);
            relitLight.put(pos, light.lightOf(pos));
            lit.add(pos);
        }
    }

    /** Spawns the mobs of the finished core chunks that are not kept. */
    void executeSpawn(Executor executor, LongSet kept, Runnable progress) {
        LongArrayList targets = new LongArrayList();
        for (long pos : getCorePositions()) {
            if (!kept.contains(pos) && lit.contains(pos)) {
                targets.add(pos);
            }
        }
        forEach(targets, executor, progress, pos -> {
            int before = chunks.get(pos).getEntities().size();
            step(pos, ChunkStatus.SPAWN, ChunkStatusTasks::generateSpawn, 1);
            spawned.addAndGet(chunks.get(pos).getEntities().size() - before);
        });
    }

    int getSpawnedEntities() {
        return spawned.get();
    }

    /** Encodes the finished core chunks that are not kept, as fully generated chunks. */
    List<WorldChunkIO.EncodedChunk> encodeForSaving(Executor executor, LongSet kept, Runnable progress) {
        LongArrayList targets = new LongArrayList();
        for (long pos : getCorePositions()) {
            if (!kept.contains(pos) && lit.contains(pos)) {
                chunks.get(pos).setPersistedStatus(ChunkStatus.FULL);
                targets.add(pos);
            }
        }
        return encode(targets, executor, progress);
    }

    /** Encodes chunks as far as they are generated, without light. */
    List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions, Executor executor) {
        return encode(new LongArrayList(positions), executor, null);
    }

    /** Encodes the ring around the area, saved with its features placed. */
    List<WorldChunkIO.EncodedChunk> encodeRing(LongSet ring, Executor executor) {
        return encodePartGenerated(ring, executor);
    }

    private List<WorldChunkIO.EncodedChunk> encode(LongArrayList positions, Executor executor, Runnable progress) {
        WorldChunkIO.EncodedChunk[] encoded = new WorldChunkIO.EncodedChunk[positions.size()];
        AtomicInteger next = new AtomicInteger();
        forEach(positions, executor, progress, pos -> {
            WorldChunkIO.EncodedChunk chunk = encodeChunk(pos);
            encoded[next.getAndIncrement()] = chunk;
            encodedBytes.addAndGet(chunk.frame().remaining());
            encodedChunks.incrementAndGet();
        });
        return List.of(encoded);
    }

    /** The chunk's tag as Minecraft saves it, with the grid's light where the chunk was lit. */
    private WorldChunkIO.EncodedChunk encodeChunk(long pos) {
        ProtoChunk chunk = chunks.get(pos);
        SerializableChunkData data = SerializableChunkData.copyOf(level, chunk);
        List<SerializableChunkData.SectionData> sections = new ArrayList<>();
        boolean isLit = lit.contains(pos);
        for (int y = light.engine.getMinLightSection(); y < light.engine.getMaxLightSection(); y++) {
            int index = chunk.getSectionIndexFromSectionY(y);
            LevelChunkSection section = index >= 0 && index < chunk.getSectionsCount() ? chunk.getSection(index) : null;
            DataLayer block = isLit ? light.layer(LightLayer.BLOCK, pos, y) : null;
            DataLayer sky = isLit ? light.layer(LightLayer.SKY, pos, y) : null;
            if (section != null || block != null || sky != null) {
                sections.add(new SerializableChunkData.SectionData(y, section, block, sky));
            }
        }
        CompoundTag tag = new SerializableChunkData(data.containerFactory(), data.chunkPos(), data.minSectionY(),
                data.lastUpdateTime(), data.chunkStatus(), data.heightmaps(), data.postProcessingSections(), isLit,
                sections, data.entities()).write();
        try {
            return new WorldChunkIO.EncodedChunk(chunk.getPos(), WorldChunkIO.encode(tag));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Releases the grid; the future completes once its light is released too. */
    CompletableFuture<Void> dispose() {
        if (currentGrid == this) {
            currentGrid = null;
        }
        List<Long> litChunks = new ArrayList<>(lit);
        return CompletableFuture.runAsync(() -> light.release(litChunks))
                .whenComplete((ignored, failure) -> chunks.clear());
    }
}
