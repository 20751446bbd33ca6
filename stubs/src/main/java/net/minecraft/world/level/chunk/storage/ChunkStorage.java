// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.storage.ChunkStorage.
package net.minecraft.world.level.chunk.storage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
public class ChunkStorage implements AutoCloseable {
  private final IOWorker worker;
  public ChunkStorage(RegionStorageInfo info, Path folder, boolean sync) { worker = new IOWorker(info, folder, sync); }
  public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return worker.loadAsync(pos); }
  public CompletableFuture<Void> write(ChunkPos pos, Supplier<CompoundTag> data) { return worker.store(pos, data); }
  protected CompletableFuture<Void> synchronize(boolean flush) { return worker.synchronize(flush); }
  public void close() throws IOException { worker.close(); }
}
