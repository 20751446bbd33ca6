// Stand-in for Minecraft 1.21.10's ChunkStorage.
package net.minecraft.world.level.chunk.storage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
public class ChunkStorage implements AutoCloseable {
  private final IOWorker worker;
  public ChunkStorage(RegionStorageInfo info, Path folder, boolean sync) { worker = new IOWorker(info, folder, sync); }
  /**
   * Tags come back as stored, with no counterpart to Minecraft's data-fixer upgradeChunkTag.
   */
  public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return worker.loadAsync(pos); }
  public CompletableFuture<Void> write(ChunkPos pos, Supplier<CompoundTag> data) { return worker.store(pos, data); }
  protected CompletableFuture<Void> synchronize(boolean flush) { return worker.synchronize(flush); }
  public void close() throws IOException { worker.close(); }
}
