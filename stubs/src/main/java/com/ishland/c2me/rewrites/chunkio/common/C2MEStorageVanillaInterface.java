// Stand-in for C2ME's C2MEStorageVanillaInterface: ChunkStorage's IOWorker under C2ME, calling `backend`.
package com.ishland.c2me.rewrites.chunkio.common;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.storage.*;
public class C2MEStorageVanillaInterface extends IOWorker {
  private final C2MEStorageThread backend;
  public C2MEStorageVanillaInterface(RegionStorageInfo info, Path directory, boolean dsync) {
    super(info, directory, dsync);
    backend = new C2MEStorageThread(info, directory, dsync);
  }
  public CompletableFuture<Void> store(ChunkPos pos, Supplier<CompoundTag> data) {
    backend.setChunkData(pos.toLong(), data.get());
    return CompletableFuture.completedFuture(null);
  }
  public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
    return backend.getChunkData(pos.toLong()).thenApply(Optional::ofNullable);
  }
  public CompletableFuture<Void> synchronize(boolean flush) { return backend.flush(flush); }
  public void close() { backend.close().join(); }
}
