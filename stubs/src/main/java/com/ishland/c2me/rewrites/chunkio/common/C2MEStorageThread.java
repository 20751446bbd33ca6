// Stand-in for C2ME's C2MEStorageThread: one thread owning the region storage; `cache` holds unwritten chunks.
package com.ishland.c2me.rewrites.chunkio.common;
import com.ibm.asyncutil.util.*;
import com.ishland.c2me.base.mixin.access.*;
import it.unimi.dsi.fastutil.longs.*;
import java.io.*;
import java.nio.file.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.storage.*;
import org.slf4j.*;
public class C2MEStorageThread extends Thread {
  private static final Logger LOGGER = LoggerFactory.getLogger("C2ME Storage");
  private static final AtomicLong SERIAL = new AtomicLong();
  private final RegionFileStorage storage;
  private final Long2ReferenceLinkedOpenHashMap<Either<CompoundTag, byte[]>> writeBacklog = new Long2ReferenceLinkedOpenHashMap<>(),
      cache = new Long2ReferenceLinkedOpenHashMap<>();
  private final BlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<>();
  private final Executor executor = command -> {
    if (Thread.currentThread() == this) command.run();
    else pendingTasks.add(command);
  };
  private final CompletableFuture<Void> closeFuture = new CompletableFuture<>();
  private volatile boolean closing;
  public C2MEStorageThread(RegionStorageInfo info, Path path, boolean dsync) {
    storage = new RegionFileStorage(info, path, dsync);
    setName("C2ME Storage #" + SERIAL.incrementAndGet());
    setDaemon(true);
    start();
  }
  public void run() {
    try {
      while (!closing || !pendingTasks.isEmpty() || !writeBacklog.isEmpty()) {
        Runnable task = writeBacklog.isEmpty() ? pendingTasks.take() : pendingTasks.poll();
        if (task == null) writeBacklog();
        else try {
          task.run();
        } catch (Throwable t) {
          LOGGER.error("Error while executing task", t);
        }
      }
      storage.close();
      closeFuture.complete(null);
    } catch (Throwable t) {
      closeFuture.completeExceptionally(t);
    }
    LOGGER.info("Storage thread {} stopped", this);
  }
  public CompletableFuture<CompoundTag> getChunkData(long pos) {
    if (closing) return CompletableFuture.failedFuture(new CancellationException());
    return CompletableFuture.supplyAsync(() -> {
      try {
        return !cache.containsKey(pos) ? storage.read(new ChunkPos(pos)) : cache.get(pos) == null ? null : cache.get(pos).left().get();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }, executor);
  }
  public void setChunkData(long pos, CompoundTag nbt) {
    executor.execute(() -> {
      Either<CompoundTag, byte[]> data = nbt == null ? null : Either.left(nbt);
      cache.put(pos, data);
      writeBacklog.put(pos, data);
    });
  }
  public CompletableFuture<Void> flush(boolean sync) {
    return CompletableFuture.runAsync(() -> {
      while (!writeBacklog.isEmpty()) writeBacklog();
      try {
        if (sync) storage.flush();
      } catch (IOException e) {
        LOGGER.error("Error flushing storage", e);
      }
    }, executor);
  }
  public CompletableFuture<Void> close() {
    closing = true;
    pendingTasks.add(() -> {});
    return closeFuture;
  }
  private void writeBacklog() {
    long pos = writeBacklog.firstLongKey();
    var nbt = writeBacklog.removeFirst();
    ChunkPos chunk = new ChunkPos(pos);
    try {
      RegionFile region = ((IRegionBasedStorage) storage).invokeGetRegionFile(chunk);
      if (nbt == null) region.clear(chunk);
      else try (DataOutputStream out = region.getChunkDataOutputStream(chunk)) {
        NbtIo.write(nbt.left().get(), out);
      }
    } catch (Throwable t) {
      LOGGER.error("Error writing chunk " + chunk, t);
    }
    if (cache.get(pos) == nbt) cache.remove(pos);
  }
}
