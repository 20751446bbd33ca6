package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The edges between batches: feature blocks that a batch writes into chunks beyond its own, carried
 * into the batch that generates those chunks later or merged into the chunks already saved.
 */
final class SeamWrites {
    static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.seamWrites", "true"));
    static volatile boolean joinStoredChunks =
            Boolean.parseBoolean(System.getProperty("fastpregen.joinStoredChunks", "true"));
    static volatile boolean importStoredChunks =
            Boolean.parseBoolean(System.getProperty("fastpregen.importStoredChunks", "true"));
    static volatile boolean readBackAlways =
            Boolean.parseBoolean(System.getProperty("fastpregen.readBackAlways", "false"));

    /** One block a feature changed outside its own chunk. */
    record Write(BlockPos pos, BlockState before, BlockState after) {
    }

    /** A chunk's final blocks, kept for the batches generated beside it. */
    static final class Final {
    }

    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("edges between batches: issue #3");
    }

    static Final finalFromStored(CompoundTag tag, int minSection, int sections, ChunkStatus atLeast) {
        throw todo();
    }

    static ChunkStatus storedStatus(CompoundTag tag) {
        throw todo();
    }

    static List<Write> diffStored(CompoundTag stored, ChunkAccess fresh) {
        throw todo();
    }

    static void applyToGenerating(ChunkAccess chunk, List<Write> writes) {
        throw todo();
    }

    static boolean applyToSaved(CompoundTag tag, List<Write> writes) {
        throw todo();
    }

    static boolean putLight(CompoundTag tag, byte[][] block, byte[][] sky, int bottomLightSection,
            boolean onlyDark, boolean lit) {
        throw todo();
    }

    List<Write> take(long pos) {
        throw todo();
    }

    List<Write> peek(long pos) {
        throw todo();
    }

    void putBack(long pos, List<Write> writes) {
        throw todo();
    }

    void markHandled(long pos, boolean generated) {
        throw todo();
    }

    boolean isHandled(long pos) {
        throw todo();
    }

    boolean isGenerated(long pos) {
        throw todo();
    }

    void markExisting(long pos) {
        throw todo();
    }

    void markStoredRead(long pos) {
        throw todo();
    }

    boolean storedWasRead(long pos) {
        throw todo();
    }

    Final finalOf(long pos) {
        throw todo();
    }

    void keepFinal(long pos, Final blocks, int minSection) {
        throw todo();
    }

    void keepFinal(long pos, ChunkAccess chunk) {
        throw todo();
    }

    void pruneFinals(ChunkBatchPlan plan) {
        throw todo();
    }

    boolean isMergeable(long pos) {
        throw todo();
    }

    boolean hasPending(long pos) {
        throw todo();
    }

    boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        throw todo();
    }

    Map<Long, List<Write>> route(Map<Long, List<Write>> haloWrites, ChunkBatchPlan plan, LongPredicate held) {
        throw todo();
    }

    Map<Long, List<Write>> intoGenerated(Map<Long, List<Write>> intoSaved) {
        throw todo();
    }

    void importStored(long pos, List<Write> writes) {
        throw todo();
    }

    void keptByServer(LongSet held) {
        throw todo();
    }

    void forgetRun() {
        throw todo();
    }

    void countBorderSaved(int chunks) {
        throw todo();
    }

    void countContinued() {
        throw todo();
    }

    void countRelit(int chunks) {
        throw todo();
    }

    void countRingSaved(int chunks) {
        throw todo();
    }

    int carriedForward() {
        throw todo();
    }

    int mergedBack() {
        throw todo();
    }

    int joinedExisting() {
        throw todo();
    }

    int importedWrites() {
        throw todo();
    }

    int borderChunksSaved() {
        throw todo();
    }

    int ringChunksSaved() {
        throw todo();
    }

    int continued() {
        throw todo();
    }

    int relit() {
        throw todo();
    }
}
