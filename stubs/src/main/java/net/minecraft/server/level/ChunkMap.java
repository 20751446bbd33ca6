// Stand-in for Minecraft 1.21.10's net.minecraft.server.level.ChunkMap: the level's chunk holders,
// loading chunks from region files or generating them status by status, and saving them back.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.chunk.storage.*;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkMap extends ChunkStorage {
  private static final Logger LOGGER = LoggerFactory.getLogger(ChunkMap.class);
  private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
  private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = updatingChunkMap.clone();
  private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
  final ServerLevel level;
  private final ThreadedLevelLightEngine lightEngine;
  private final RandomState randomState;
  private final ChunkGeneratorStructureState chunkGeneratorState;
  private final WorldGenContext worldGenContext;

  public ChunkMap(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, LightChunkGetter lightChunks,
      ChunkGenerator generator, boolean sync) {
    super(new RegionStorageInfo(storage.getLevelId(), level.dimension(), "chunk"),
        storage.getDimensionPath(level.dimension()).resolve("region"), sync);
    this.level = level;
    if (!(generator instanceof NoiseBasedChunkGenerator noise)) {
      throw new IllegalArgumentException("Unsupported chunk generator " + generator);
    }
    this.randomState = RandomState.create(noise.generatorSettings().value(), level.getSeed());
    this.chunkGeneratorState = ChunkGeneratorStructureState.createForNormal(randomState, level.getSeed());
    this.lightEngine = new ThreadedLevelLightEngine(lightChunks,
        !level.dimension().equals(Level.NETHER) && !level.dimension().equals(Level.END));
    this.worldGenContext = new WorldGenContext(level, generator, lightEngine);
  }

  protected ThreadedLevelLightEngine getLightEngine() {
    return lightEngine;
  }

  public RandomState randomState() {
    return randomState;
  }

  public ChunkGeneratorStructureState generatorState() {
    return chunkGeneratorState;
  }

  protected ChunkHolder getUpdatingChunkIfPresent(long pos) {
    return updatingChunkMap.get(pos);
  }

  protected ChunkHolder getVisibleChunkIfPresent(long pos) {
    return visibleChunkMap.get(pos);
  }

  /** Loads or generates the 3x3 chunks around the spawn to FULL and keeps them held. */
  public synchronized void loadSpawnChunks() {
    ChunkPos spawn = new ChunkPos(level.getRespawnData().pos());
    for (int dz = -1; dz <= 1; dz++) {
      for (int dx = -1; dx <= 1; dx++) generate(spawn.x + dx, spawn.z + dz, ChunkStatus.FULL);
    }
    promoteChunkMap();
  }

  /** The chunk at (x, z), loaded or generated up to status; only full chunks stay held. */
  synchronized ChunkAccess getChunk(int x, int z, ChunkStatus status) {
    ChunkAccess chunk = generate(x, z, status);
    promoteChunkMap();
    return chunk;
  }

  /** Publishes the full chunks as visible, then saves and drops the others. */
  private void promoteChunkMap() {
    lightEngine.runLightUpdates();
    for (ChunkHolder holder : updatingChunkMap.values()) {
      if (holder.getTickingChunk() == null) pendingUnloads.put(holder.getPos().toLong(), holder);
    }
    updatingChunkMap.keySet().removeAll(pendingUnloads.keySet());
    visibleChunkMap = updatingChunkMap.clone();
    for (ChunkHolder holder : pendingUnloads.values()) {
      save(holder.getLatestChunk());
      lightEngine.retainData(holder.getPos(), false);
    }
    pendingUnloads.clear();
  }

  /** The chunk at (x, z) loaded or generated up to status, with what its steps read around it. */
  private ChunkAccess generate(int x, int z, ChunkStatus status) {
    ChunkHolder holder = getOrLoad(x, z);
    ChunkAccess chunk = holder.getLatestChunk();
    while (!chunk.getPersistedStatus().isOrAfter(status)) {
      ChunkStatus next = ChunkStatus.getStatusList().get(chunk.getPersistedStatus().getIndex() + 1);
      // Minecraft's generation pyramid: the statuses (by index) and radii of the chunks the step reads.
      int[] needs = switch (next.getName()) {
        case "structure_references", "biomes", "carvers" -> new int[] {1, 8};
        case "noise", "surface" -> new int[] {1, 8, 3, 1};
        case "features" -> new int[] {1, 8, 6, 1};
        case "light" -> new int[] {8, 1};
        case "spawn" -> new int[] {3, 1};
        default -> new int[0];
      };
      int radius = 0;
      for (int i = 0; i < needs.length; i += 2) {
        int r = needs[i + 1];
        radius = Math.max(radius, r);
        for (int dz = -r; dz <= r; dz++) {
          for (int dx = -r; dx <= r; dx++) {
            if (dx != 0 || dz != 0) generate(x + dx, z + dz, ChunkStatus.getStatusList().get(needs[i]));
          }
        }
      }
      StaticCache2D<ChunkAccess> cache = StaticCache2D.create(x, z, radius, (cx, cz) -> {
        ChunkHolder around = updatingChunkMap.get(ChunkPos.asLong(cx, cz));
        return around == null ? null : around.getLatestChunk();
      });
      WorldGenContext c = worldGenContext;
      ChunkAccess result = (switch (next.getName()) {
        case "structure_starts" -> ChunkStatusTasks.generateStructureStarts(c, next, cache, chunk);
        case "structure_references" -> ChunkStatusTasks.generateStructureReferences(c, next, cache, chunk);
        case "biomes" -> ChunkStatusTasks.generateBiomes(c, next, cache, chunk);
        case "noise" -> ChunkStatusTasks.generateNoise(c, next, cache, chunk);
        case "surface" -> ChunkStatusTasks.generateSurface(c, next, cache, chunk);
        case "carvers" -> ChunkStatusTasks.generateCarvers(c, next, cache, chunk);
        case "features" -> ChunkStatusTasks.generateFeatures(c, next, cache, chunk);
        case "initialize_light" -> ChunkStatusTasks.initializeLight(c, next, cache, chunk);
        case "light" -> ChunkStatusTasks.light(c, next, cache, chunk);
        case "spawn" -> ChunkStatusTasks.generateSpawn(c, next, cache, chunk);
        default -> ChunkStatusTasks.full(c, next, cache, chunk);
      }).join();
      if (result instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(next)) {
        proto.setPersistedStatus(next);
      }
      holder.replaceChunk(result);
      chunk = result;
    }
    return chunk;
  }

  private ChunkHolder getOrLoad(int x, int z) {
    long key = ChunkPos.asLong(x, z);
    ChunkHolder holder = updatingChunkMap.get(key);
    if (holder == null) {
      holder = new ChunkHolder(new ChunkPos(x, z));
      holder.replaceChunk(load(holder.getPos()));
      updatingChunkMap.put(key, holder);
    }
    return holder;
  }

  private ChunkAccess load(ChunkPos pos) {
    try {
      Optional<CompoundTag> tag = read(pos).join();
      if (tag.isPresent()) {
        ProtoChunk proto = SerializableChunkData.parse(level, level.palettedContainerFactory(), tag.get()).read(level, pos);
        ChunkAccess chunk = proto instanceof ImposterProtoChunk imposter ? imposter.getWrapped() : proto;
        chunk.tryMarkSaved();
        return chunk;
      }
    } catch (RuntimeException e) {
      LOGGER.error("Couldn't load chunk {}, regenerating it", pos, e);
    }
    return new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
  }

  private boolean save(ChunkAccess chunk) {
    if (!chunk.tryMarkSaved()) return false;
    CompoundTag tag = SerializableChunkData.copyOf(level, chunk).write();
    write(chunk.getPos(), () -> tag);
    return true;
  }

  /** Saves every held chunk with changes; flush waits until they are on disk. */
  protected synchronized void saveAllChunks(boolean flush) {
    lightEngine.runLightUpdates();
    for (ChunkHolder holder : updatingChunkMap.values()) save(holder.getLatestChunk());
    if (flush) synchronize(true).join();
  }
}
