package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * One batch's chunks generated in memory: the tile's core chunks plus the halo of neighbours that
 * features and light need.
 */
final class InMemoryChunkGrid {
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

    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("generating a batch in memory: issue #3");
    }

    InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ, int chunksX, int chunksZ,
            boolean fused, boolean parallel) {
        throw todo();
    }

    static void setCurrentGrid(InMemoryChunkGrid grid) {
        throw todo();
    }

    void setArea(Area area) {
        throw todo();
    }

    void setRing(LongSet ring) {
        throw todo();
    }

    void setTerrainNeed(LongSet generate, LongSet finished, LongPredicate savedLikely, boolean needsHalo) {
        throw todo();
    }

    void setParallelFeatures(boolean parallel) {
        throw todo();
    }

    void setWorkerThreads(int threads) {
        throw todo();
    }

    int getStructureStageChunks() {
        throw todo();
    }

    int getTerrainStageChunks() {
        throw todo();
    }

    int getCarverStageChunks() {
        throw todo();
    }

    int getFeatureStageChunks() {
        throw todo();
    }

    void executeLayer(ChunkLayer layer, Executor executor, Runnable progress) {
        throw todo();
    }

    void executePhased(ChunkLayer layer, Executor executor, Runnable progress) {
        throw todo();
    }

    String getTerrainDiagnostics() {
        throw todo();
    }

    String getFeatureDiagnostics() {
        throw todo();
    }

    String getEncodeDiagnostics() {
        throw todo();
    }

    String getTerrainNeedDiagnostics() {
        throw todo();
    }

    long[] getTerrainPositions() {
        throw todo();
    }

    boolean isCore(long pos) {
        throw todo();
    }

    long[] getCorePositions() {
        throw todo();
    }

    int getCoreTotalChunks() {
        throw todo();
    }

    ChunkAccess getChunk(int chunkX, int chunkZ) {
        throw todo();
    }

    void adoptSaved(long pos, SeamWrites.Final blocks) {
        throw todo();
    }

    boolean continueSaved(long pos, CompoundTag stored, SeamWrites.Final blocks) {
        throw todo();
    }

    boolean isAdopted(long pos) {
        throw todo();
    }

    void completeTerrain(Executor executor) {
        throw todo();
    }

    void setFeatureSkip(LongSet kept) {
        throw todo();
    }

    void snapshotHalo(LongSet kept) {
        throw todo();
    }

    Map<Long, List<SeamWrites.Write>> collectHaloWrites(Executor executor) {
        throw todo();
    }

    void setOutsideUnlit(LongSet positions) {
        throw todo();
    }

    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        throw todo();
    }

    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        throw todo();
    }

    void addSeamRelight(LongSet more, Map<Long, SeamWrites.Final> targets, Map<Long, SeamWrites.Final> ring,
            LongSet dark) {
        throw todo();
    }

    boolean isRelit(long pos) {
        throw todo();
    }

    Map<Long, GridLight.ChunkLight> getRelit() {
        throw todo();
    }

    boolean hasLightBlocks(long pos) {
        throw todo();
    }

    void setLightOwnership(LongSet held, LongSet replaced) {
        throw todo();
    }

    void executeSpawn(Executor executor, LongSet kept, Runnable progress) {
        throw todo();
    }

    int getSpawnedEntities() {
        throw todo();
    }

    List<WorldChunkIO.EncodedChunk> encodeForSaving(Executor executor, LongSet kept, Runnable progress) {
        throw todo();
    }

    List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongCollection positions, Executor executor) {
        throw todo();
    }

    List<WorldChunkIO.EncodedChunk> encodeRing(LongSet ring, Executor executor) {
        throw todo();
    }

    /** Releases the grid; the future completes once its light is released too. */
    CompletableFuture<Void> dispose() {
        throw todo();
    }
}
