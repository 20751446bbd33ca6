// Stand-in for Minecraft 1.21.10's IOWorker: one thread running region-file tasks, with pending writes.
package net.minecraft.world.level.chunk.storage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
import org.slf4j.*;
public class IOWorker implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(IOWorker.class);
  private volatile boolean shutdownRequested;
  private final ExecutorService executor;
  private final RegionFileStorage storage;
  private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
  public IOWorker(RegionStorageInfo info, Path folder, boolean sync) {
    storage = new RegionFileStorage(info, folder, sync);
    // One FIFO daemon thread runs every task in submission order, whereas Minecraft's worker gives
    // reads and stores priority over the background write-out of pending chunks.
    executor = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "IOWorker-" + info.type() + "-" + info.dimension().location());
      thread.setDaemon(true);
      return thread;
    });
  }
  public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) { return store(pos, () -> data); }
  public CompletableFuture<Void> store(ChunkPos pos, Supplier<CompoundTag> data) {
    return submitTask(() -> {
      PendingStore store = pendingWrites.computeIfAbsent(pos, p -> new PendingStore());
      store.data = data.get();
      return store.result;
    }).thenCompose(Function.identity());
  }
  public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
    return submitTask(() -> {
      PendingStore pending = pendingWrites.get(pos);
      if (pending != null) return Optional.ofNullable(pending.data == null ? null : pending.data.copy());
      try {
        return Optional.ofNullable(storage.read(pos));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }
  public CompletableFuture<Void> synchronize(boolean flush) {
    return submitTask(() -> CompletableFuture.allOf(pendingWrites.values().stream().map(store -> store.result).toArray(CompletableFuture[]::new)))
        .thenCompose(Function.identity()).thenCompose(ignored -> submitTask(() -> {
          if (flush) try {
            storage.flush();
          } catch (IOException e) {
            LOGGER.warn("Failed to synchronize chunks", e);
          }
          return null;
        }));
  }
  private <T> CompletableFuture<T> submitTask(Supplier<T> task) {
    CompletableFuture<T> future = new CompletableFuture<>();
    try {
      executor.execute(() -> {
        if (!shutdownRequested) {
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
        if (storePendingChunk()) tellStorePending();
      });
    } catch (RejectedExecutionException ignored) {
    }
  }
  private boolean storePendingChunk() {
    Iterator<Map.Entry<ChunkPos, PendingStore>> it = pendingWrites.entrySet().iterator();
    if (!it.hasNext()) return false;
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
  public void close() throws IOException {
    if (shutdownRequested) return;
    shutdownRequested = true;
    try {
      CompletableFuture.runAsync(() -> {
        while (storePendingChunk()) {}
      }, executor).join();
    } finally {
      executor.shutdown();
      storage.close();
    }
  }
  private static class PendingStore {
    CompoundTag data;
    final CompletableFuture<Void> result = new CompletableFuture<>();
  }
}
