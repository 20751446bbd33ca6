// Stand-in for Minecraft 1.21.10's ServerLevel.
package net.minecraft.server.level;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;
import net.minecraft.core.*;
import net.minecraft.resources.*;
import net.minecraft.server.*;
import net.minecraft.util.*;
import net.minecraft.world.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.dimension.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.storage.*;
/**
 * Entities added to this level only go into a plain list. Unlike Minecraft's level, they are never
 * ticked, tracked or saved, and the level itself never ticks.
 */
public class ServerLevel extends Level implements WorldGenLevel {
  private final MinecraftServer server;
  private final ServerLevelData serverLevelData;
  private final int minY, height;
  private final PalettedContainerFactory palettedContainerFactory = PalettedContainerFactory.create();
  private final BiomeManager biomeManager;
  private final RandomSequences randomSequences;
  private final StructureManager structureManager;
  private final ServerChunkCache chunkSource;
  private final List<Entity> entities = new ArrayList<>();
  public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
      ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean isDebug,
      long biomeZoomSeed, List<CustomSpawner> customSpawners, boolean tickTime, RandomSequences randomSequences) {
    super(dimension);
    this.server = server;
    serverLevelData = levelData;
    minY = stem.generator().getMinY();
    height = stem.generator().getGenDepth();
    biomeManager = new BiomeManager(this, biomeZoomSeed);
    this.randomSequences = randomSequences != null ? randomSequences : new RandomSequences(getSeed());
    structureManager = new StructureManager(this);
    chunkSource = new ServerChunkCache(this, storage, stem.generator(), false);
  }
  public MinecraftServer getServer() { return server; }
  public ServerChunkCache getChunkSource() { return chunkSource; }
  public ThreadedLevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }
  public RegistryAccess registryAccess() { return server.registryAccess(); }
  public long getSeed() { return server.getWorldData().worldGenOptions().seed(); }
  public ServerLevel getLevel() { return this; }
  public StructureManager structureManager() { return structureManager; }
  public PalettedContainerFactory palettedContainerFactory() { return palettedContainerFactory; }
  public RandomSequences getRandomSequences() { return randomSequences; }
  public LevelData.RespawnData getRespawnData() { return serverLevelData.getRespawnData(); }
  public Difficulty getDifficulty() { return serverLevelData.getDifficulty(); }
  public long getDayTime() { return serverLevelData.getDayTime(); }
  public int getHeight() { return height; }
  public int getMinY() { return minY; }
  public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }
  public BiomeManager getBiomeManager() { return biomeManager; }
  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) { return chunkSource.getChunk(x, z, status, required); }
  public boolean hasChunk(int x, int z) { return chunkSource.hasChunk(x, z); }
  public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }
  public synchronized boolean addFreshEntity(Entity entity) { return entities.add(entity); }
  public synchronized void addWorldGenChunkEntities(Stream<Entity> added) { added.forEach(entities::add); }
  /**
   * Saving writes chunks only, whereas Minecraft's save also stores entities and level data.
   */
  public void save(ProgressListener progress, boolean flush, boolean skipSave) {
    if (skipSave) return;
    chunkSource.save(flush);
    if (progress != null) progress.progressStagePercentage(100);
  }
  public void close() throws IOException { chunkSource.close(); }
  public String toString() { return "ServerLevel[" + serverLevelData.getLevelName() + "]"; }
}
