// Stand-in for Minecraft 1.21.10's net.minecraft.server.level.ServerLevel: a server dimension with
// its chunk source, light engine, world-generation entities and saving.
package net.minecraft.server.level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.Difficulty;
import net.minecraft.world.RandomSequences;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.*;

public class ServerLevel extends Level implements WorldGenLevel {
  private final MinecraftServer server;
  private final ServerLevelData serverLevelData;
  private final int minY;
  private final int height;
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
    this.serverLevelData = levelData;
    this.minY = stem.generator().getMinY();
    this.height = stem.generator().getGenDepth();
    this.biomeManager = new BiomeManager(this, biomeZoomSeed);
    this.randomSequences = randomSequences != null ? randomSequences : new RandomSequences(getSeed());
    this.structureManager = new StructureManager(this);
    this.chunkSource = new ServerChunkCache(this, storage, stem.generator(), false);
  }

  public MinecraftServer getServer() {
    return server;
  }

  public ServerChunkCache getChunkSource() {
    return chunkSource;
  }

  @Override
  public ThreadedLevelLightEngine getLightEngine() {
    return chunkSource.getLightEngine();
  }

  @Override
  public RegistryAccess registryAccess() {
    return server.registryAccess();
  }

  @Override
  public long getSeed() {
    return server.getWorldData().worldGenOptions().seed();
  }

  @Override
  public ServerLevel getLevel() {
    return this;
  }

  public StructureManager structureManager() {
    return structureManager;
  }

  public PalettedContainerFactory palettedContainerFactory() {
    return palettedContainerFactory;
  }

  public RandomSequences getRandomSequences() {
    return randomSequences;
  }

  public LevelData.RespawnData getRespawnData() {
    return serverLevelData.getRespawnData();
  }

  @Override
  public Difficulty getDifficulty() {
    return serverLevelData.getDifficulty();
  }

  @Override
  public long getDayTime() {
    return serverLevelData.getDayTime();
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public int getMinY() {
    return minY;
  }

  @Override
  public int getSeaLevel() {
    return chunkSource.getGenerator().getSeaLevel();
  }

  @Override
  public BiomeManager getBiomeManager() {
    return biomeManager;
  }

  @Override
  public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
    return chunkSource.getChunk(x, z, status, required);
  }

  @Override
  public boolean hasChunk(int x, int z) {
    return chunkSource.hasChunk(x, z);
  }

  @Override
  public int getHeight(Heightmap.Types type, int x, int z) {
    return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
  }

  @Override
  public synchronized boolean addFreshEntity(Entity entity) {
    return entities.add(entity);
  }

  public synchronized void addWorldGenChunkEntities(Stream<Entity> added) {
    added.forEach(entities::add);
  }

  public void save(ProgressListener progress, boolean flush, boolean skipSave) {
    if (skipSave) return;
    chunkSource.save(flush);
    if (progress != null) progress.progressStagePercentage(100);
  }

  public void close() throws IOException {
    chunkSource.close();
  }

  @Override
  public String toString() {
    return "ServerLevel[" + serverLevelData.getLevelName() + "]";
  }
}
