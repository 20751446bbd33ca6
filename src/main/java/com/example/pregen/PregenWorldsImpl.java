/*
 * Implements the API's chunk-storage calls by delegating to the level's WorldChunkIO. write and
 * preview differ only in the flag passed to writeFrames. join turns a storage-thread IO failure
 * back into a checked IOException.
 */
package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** {@link PregenWorlds} over the level's own region storage, in order with its saves. */
final class PregenWorldsImpl implements PregenWorlds {
    @Override
    public WriteResult write(ServerLevel level, List<ChunkWrite> chunks, WriteRule rule) throws IOException {
        return WorldChunkIO.forLevel(level).writeFrames(chunks, rule, false);
    }

    @Override
    public WriteResult preview(ServerLevel level, List<ChunkWrite> chunks, WriteRule rule) throws IOException {
        // Same path as write, with the flag set to true.
        return WorldChunkIO.forLevel(level).writeFrames(chunks, rule, true);
    }

    @Override
    public ByteBuffer frame(CompoundTag chunk) throws IOException {
        return WorldChunkIO.encode(chunk);
    }

    @Override
    public byte[] baseHash(CompoundTag chunk) throws IOException {
        return WorldChunkIO.hash(chunk);
    }

    /** Waits for {@code future}, giving back an IO failure of the storage thread as itself. */
    static <T> T join(CompletableFuture<T> future) throws IOException {
        try {
            // A CompletionException whose cause is an UncheckedIOException rethrows the inner
            // IOException; any other CompletionException is rethrown unchanged.
            return future.join();
        } catch (CompletionException failure) {
            if (failure.getCause() instanceof UncheckedIOException io) {
                throw io.getCause();
            }
            throw failure;
        }
    }
}
