// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.storage.IOWorker: one thread that runs
// region-file tasks in order; saves wait in pendingWrites (newest data wins) until written.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOWorker implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(IOWorker.class);
  private final AtomicBoolean shutdownRequested = new AtomicBoolean();
  private final ExecutorService executor;
  private final RegionFileStorage storage;
  private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();

  public IOWorker(RegionStorageInfo info, Path folder, boolean sync) {
    this.storage = new RegionFileStorage(info, folder, sync);
    this.executor = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "IOWorker-" + info.type() + "-" + info.dimension().location());
      thread.setDaemon(true);
      return thread;
    });
  }

  public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
    return store(pos, () -> data);
  }

  public CompletableFuture<Void> store(ChunkPos pos, Supplier<CompoundTag> data) {
    return submitTask(() -> {
      CompoundTag tag = data.get();
      PendingStore store = pendingWrites.computeIfAbsent(pos, p -> new PendingStore(tag));
      store.data = tag;
      return store.result;
    }).thenCompose(Function.identity());
  }

  public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
    return submitTask(() -> {
      PendingStore pending = pendingWrites.get(pos);
      if (pending != null) {
        return Optional.ofNullable(pending.data == null ? null : pending.data.copy());
      }
      try {
        return Optional.ofNullable(storage.read(pos));
      } catch (IOException e) {
        LOGGER.warn("Failed to read chunk {}", pos, e);
        throw new UncheckedIOException(e);
      }
    });
  }

  public CompletableFuture<Void> synchronize(boolean flush) {
    CompletableFuture<Void> written = submitTask(() -> CompletableFuture.allOf(
        pendingWrites.values().stream().map(store -> store.result).toArray(CompletableFuture[]::new)))
        .thenCompose(Function.identity());
    return written.thenCompose(ignored -> submitTask(() -> {
      if (flush) {
        try {
          storage.flush();
        } catch (Exception e) {
          LOGGER.warn("Failed to synchronize chunks", e);
        }
      }
      return null;
    }));
  }

  private <T> CompletableFuture<T> submitTask(Supplier<T> task) {
    CompletableFuture<T> future = new CompletableFuture<>();
    try {
      executor.execute(() -> {
        if (!shutdownRequested.get()) {
          try {
            future.complete(task.get());
          } catch (Exception e) {
            future.completeExceptionally(e);
          }
        }
        tellStorePending();
      });
    } catch (RejectedExecutionException e) {
      future.completeExceptionally(e);
    }
    return future;
  }

  private void tellStorePending() {
    try {
      executor.execute(() -> {
        if (storePendingChunk()) {
          tellStorePending();
        }
      });
    } catch (RejectedExecutionException ignored) {
      // Closing drains the queue itself.
    }
  }

  private boolean storePendingChunk() {
    Iterator<Map.Entry<ChunkPos, PendingStore>> it = pendingWrites.entrySet().iterator();
    if (!it.hasNext()) {
      return false;
    }
    Map.Entry<ChunkPos, PendingStore> entry = it.next();
    it.remove();
    try {
      storage.write(entry.getKey(), entry.getValue().data);
      entry.getValue().result.complete(null);
    } catch (Exception e) {
      LOGGER.error("Failed to store chunk {}", entry.getKey(), e);
      entry.getValue().result.completeExceptionally(e);
    }
    return true;
  }

  @Override
  public void close() throws IOException {
    if (shutdownRequested.compareAndSet(false, true)) {
      try {
        CompletableFuture.runAsync(() -> {
          while (storePendingChunk()) {
          }
        }, executor).join();
      } finally {
        executor.shutdown();
        try {
          storage.close();
        } catch (Exception e) {
          LOGGER.error("Failed to close storage", e);
        }
      }
    }
  }

  private static class PendingStore {
    CompoundTag data;
    final CompletableFuture<Void> result = new CompletableFuture<>();

    PendingStore(CompoundTag data) {
      this.data = data;
    }
  }
}
