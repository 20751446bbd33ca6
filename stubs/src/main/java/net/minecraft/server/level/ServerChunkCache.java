// Stand-in for Minecraft 1.21.10's net.minecraft.server.level.ServerChunkCache: the level's chunk
// source over its chunk map.
package net.minecraft.server.level;

import java.io.IOException;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerChunkCache implements LightChunkGetter {
  public final ChunkMap chunkMap;
  final ServerLevel level;
  private final ChunkGenerator generator;

  public ServerChunkCache(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, ChunkGenerator generator, boolean sync) {
    this.level = level;
    this.generator = generator;
    this.chunkMap = new ChunkMap(level, storage, this, generator, sync);
  }

  public ChunkGenerator getGenerator() {
    return generator;
  }

  public RandomState randomState() {
    return chunkMap.randomState();
  }

  public ChunkGeneratorStructureState getGeneratorState() {
    return chunkMap.generatorState();
  }

  public ThreadedLevelLightEngine getLightEngine() {
    return chunkMap.getLightEngine();
  }

  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
    ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.asLong(x, z));
    ChunkAccess chunk = holder == null ? null : holder.getLatestChunk();
    if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
    return load ? chunkMap.getChunk(x, z, status) : null;
  }

  public LevelChunk getChunkNow(int x, int z) {
    ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
    return holder == null ? null : holder.getTickingChunk();
  }

  public boolean hasChunk(int x, int z) {
    return getChunkNow(x, z) != null;
  }

  @Override
  public ChunkAccess getChunkForLighting(int x, int z) {
    ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.asLong(x, z));
    return holder == null ? null : holder.getLatestChunk();
  }

  @Override
  public BlockGetter getLevel() {
    return level;
  }

  public void save(boolean flush) {
    chunkMap.saveAllChunks(flush);
  }

  public void close() throws IOException {
    save(true);
    chunkMap.close();
  }
}
