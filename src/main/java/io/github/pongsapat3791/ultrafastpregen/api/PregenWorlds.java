package io.github.pongsapat3791.ultrafastpregen.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Writes chunks that another mod made straight into a level's region files, under a rule for the
 * chunks already stored there, or previews what such a write would do.
 */
public interface PregenWorlds {
    /** Which stored chunks a write may replace; chunks the world still has queued are kept. */
    enum WriteRule {
        /** Only chunks not stored yet are written. */
        ABSENT,
        /** Also a fully generated chunk over a stored one that is not. */
        ABSENT_OR_PART_GENERATED,
        /** Also over a stored chunk still equal to the one {@code baseHash} was taken from. */
        ABSENT_OR_UNCHANGED
    }

    /**
     * One chunk to write: its packed position, its region-file frame ({@link #frame}), whether it is
     * fully generated, and the {@link #baseHash} of the stored chunk it was made from (or null).
     */
    record ChunkWrite(long chunk, ByteBuffer frame, boolean fullyGenerated, byte[] baseHash) {
    }

    /** The packed positions written, how many of them replaced a stored chunk, and how many were kept. */
    record WriteResult(long[] written, int replaced, int kept) {
    }

    WriteResult write(ServerLevel level, List<ChunkWrite> chunks, WriteRule rule) throws IOException;

    /** What {@link #write} would do now, writing nothing. */
    WriteResult preview(ServerLevel level, List<ChunkWrite> chunks, WriteRule rule) throws IOException;

    /** A chunk tag framed as a region file stores it. */
    ByteBuffer frame(CompoundTag chunk) throws IOException;

    /** The hash a later {@link WriteRule#ABSENT_OR_UNCHANGED} write compares the stored chunk with. */
    byte[] baseHash(CompoundTag chunk) throws IOException;
}
