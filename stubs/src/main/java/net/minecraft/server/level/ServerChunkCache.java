// Stand-in for Minecraft 1.21.10's ServerChunkCache.
package net.minecraft.server.level;
import java.io.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.storage.*;
public class ServerChunkCache implements LightChunkGetter {
  public final ChunkMap chunkMap;
  final ServerLevel level;
  private final ChunkGenerator generator;
  public ServerChunkCache(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, ChunkGenerator generator, boolean sync) {
    this.level = level;
    this.generator = generator;
    chunkMap = new ChunkMap(level, storage, this, generator, sync);
  }
  public ChunkGenerator getGenerator() { return generator; }
  public RandomState randomState() { return chunkMap.randomState(); }
  public ChunkGeneratorStructureState getGeneratorState() { return chunkMap.generatorState(); }
  public ThreadedLevelLightEngine getLightEngine() { return chunkMap.getLightEngine(); }
  /**
   * With load true, a missing or less-generated chunk is made at once on the calling thread.
   * Minecraft's cache instead hands calls from other threads to the main thread and places a
   * ticket.
   */
  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
    ChunkAccess chunk = getChunkForLighting(x, z);
    return chunk != null && chunk.getPersistedStatus().isOrAfter(status) ? chunk : load ? chunkMap.getChunk(x, z, status) : null;
  }
  public LevelChunk getChunkNow(int x, int z) {
    ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
    return holder == null ? null : holder.getTickingChunk();
  }
  public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
  public ChunkAccess getChunkForLighting(int x, int z) {
    ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.asLong(x, z));
    return holder == null ? null : holder.getLatestChunk();
  }
  public BlockGetter getLevel() { return level; }
  public void save(boolean flush) { chunkMap.saveAllChunks(flush); }
  public void close() throws IOException { save(true); chunkMap.close(); }
}
