/*
 * Drives chunk I/O through a replacement storage backend that it finds inside an IOWorker by
 * reflection. The factory of() pulls the backend's executor, region storage and pending-save cache
 * out of private fields. Each task passed to submit() then runs on that executor after a hop
 * through the common pool. queued() looks a chunk up in the cache and wraps what is pending in a
 * QueuedSave. Its check unpacks a result that holds either a tag or raw bytes, and replacements go
 * back through the worker's own store.
 */
package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

/**
 * {@link WorldChunkIO.StorageThread} over C2ME's chunk storage backend, reached by reflection.
 *
 * <p>No executor of our own: a submission lands on a common-pool thread, which forwards it to
 * C2ME's storage executor.
 */
final class C2meStorage implements WorldChunkIO.StorageThread {
  private final IOWorker worker;
  private final Executor executor;
  private final RegionFileStorageAccessor storage;
  /**
   * Pending saves keyed by packed chunk position (see Mc.pack). Values may be futures or settled
   * results, and a key may map to null.
   */
  private final Long2ReferenceMap<?> cache;
  // Either's accessors, read through Method.
  private final Method left;
  private final Method right;

  private C2meStorage(
      IOWorker worker,
      Executor executor,
      RegionFileStorage storage,
      Long2ReferenceMap<?> cache,
      Method left,
      Method right) {
    this.worker = worker;
    this.executor = executor;
    this.storage = (RegionFileStorageAccessor) storage;
    this.cache = cache;
    this.left = left;
    this.right = right;
  }

  /**
   * Wires the storage, or throws naming the system if we don't recognise it.
   */
  static C2meStorage of(IOWorker worker) {
    try {
      // Each lookup walks up the superclasses, so fields declared on a parent of the runtime class
      // are found too.
      var backend = field(worker.getClass(), "backend").get(worker);
      var backendClass = backend.getClass();
      var executor = (Executor) field(backendClass, "executor").get(backend);
      var storage = (RegionFileStorage) field(backendClass, "storage").get(backend);
      var cache = (Long2ReferenceMap<?>) field(backendClass, "cache").get(backend);
      // Loaded through the backend's own class loader without being initialised; only its left and
      // right accessors are used.
      var either = Class.forName("com.ibm.asyncutil.util.Either", false, backendClass.getClassLoader());
      // Unset fields become a reflective failure, so the catch below reports them like any other
      // mismatch.
      if (executor == null || storage == null || cache == null) {
        throw new NoSuchFieldException("unset storage fields");
      }
      return new C2meStorage(
          worker,
          executor,
          storage,
          cache,
          either.getMethod("left"),
          either.getMethod("right"));
    } catch (ReflectiveOperationException | RuntimeException failure) {
      // RuntimeException is caught as well, which covers a cast to the wrong type and
      // setAccessible being refused.
      throw new IllegalStateException(
          "This world's chunk storage ("
              + worker.getClass().getName()
              + ") is not Minecraft's, and not a C2ME version Ultra Fast Pregen can write to. With"
              + " C2ME, set ioSystem.replaceImpl = false in config/c2me.toml (a fork of it: the"
              + " same setting in its own config)",
          failure);
    }
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    // The most derived declaration wins, so a field of the same name higher up the hierarchy is
    // never reached.
    for (var c = type; c != null; c = c.getSuperclass()) {
      try {
        var field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
        // Try the superclass next.
      }
    }
    throw new NoSuchFieldException(type.getName() + "." + name);
  }

  @Override
  public <T> CompletableFuture<T> submit(Supplier<T> task) {
    // The future completes on whichever backend thread runs the supplier, and an exception from
    // the task completes it exceptionally.
    return CompletableFuture.supplyAsync(task, this::queue);
  }

  private void queue(Runnable task) {
    // The caller only hands off to the common pool, so any blocking inside the backend executor's
    // execute happens on a pool thread.
    ForkJoinPool.commonPool().execute(() -> executor.execute(task));
  }

  @Override
  public RegionFileStorageAccessor storage() {
    return storage;
  }

  @Override
  public WorldChunkIO.QueuedSave queued(ChunkPos pos) {
    var key = Mc.pack(pos);
    var entry = cache.get(key);
    // containsKey separates a key mapped to null, which still counts as a queued save, from a
    // chunk with no entry at all.
    if (entry == null && !cache.containsKey(key)) {
      return null;
    }
    CompletableFuture<?> data =
        entry instanceof CompletionStage<?> stage
            ? stage.toCompletableFuture()
            : CompletableFuture.completedFuture(entry);
    return new WorldChunkIO.QueuedSave() {
      @Override
      public boolean isFullyGenerated() {
        // A save that is still running or has failed is reported as fully generated, so the chunk
        // is kept.
        if (!data.isDone() || data.isCompletedExceptionally()) {
          return true;
        }
        // A completed null carries no data to check.
        var either = data.getNow(null);
        if (either == null) {
          return false;
        }
        try {
          // The left side holds a tag. When it is empty, the right side is read as raw bytes, and
          // an empty byte side also counts as fully generated.
          var tag = (Optional<?>) left.invoke(either);
          if (tag.isPresent()) {
            return WorldChunkIO.isFullyGenerated((CompoundTag) tag.get());
          }
          var bytes = (Optional<?>) right.invoke(either);
          return bytes.isEmpty() || WorldChunkIO.isFullyGenerated((byte[]) bytes.get());
        } catch (ReflectiveOperationException | RuntimeException failure) {
          // Unreadable: keep the chunk.
          return true;
        }
      }

      @Override
      public void replaceWith(CompoundTag replacement) {
        // The replacement goes through the worker, not straight into the backend's cache.
        worker.store(pos, replacement);
      }
    };
  }
}
