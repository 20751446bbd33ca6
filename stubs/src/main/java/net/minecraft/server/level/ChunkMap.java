// Stand-in for Minecraft 1.21.10's ChunkMap.
package net.minecraft.server.level;
import static net.minecraft.world.level.chunk.status.ChunkStatusTasks.*;
import it.unimi.dsi.fastutil.longs.*;
import net.minecraft.nbt.*;
import net.minecraft.util.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.chunk.storage.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.storage.*;
import org.slf4j.*;
/**
 * Unlike Minecraft's ChunkMap, there are no tickets or worker threads here. Chunks are loaded and
 * generated one after another on the calling thread while it holds this map's lock. After each
 * request, full chunks stay held until shutdown, and every lesser chunk is saved and dropped.
 */
public class ChunkMap extends ChunkStorage {
  private static final Logger LOGGER = LoggerFactory.getLogger(ChunkMap.class);
  private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>(), pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();
  private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = updatingChunkMap.clone();
  final ServerLevel level;
  private final ThreadedLevelLightEngine lightEngine;
  private final RandomState randomState;
  private final ChunkGeneratorStructureState chunkGeneratorState;
  private final WorldGenContext worldGenContext;
  public ChunkMap(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, LightChunkGetter lightChunks, ChunkGenerator generator, boolean sync) {
    super(new RegionStorageInfo(storage.getLevelId(), level.dimension(), "chunk"), storage.getDimensionPath(level.dimension()).resolve("region"), sync);
    this.level = level;
    randomState = RandomState.create(((NoiseBasedChunkGenerator) generator).generatorSettings().value(), level.getSeed());
    chunkGeneratorState = ChunkGeneratorStructureState.createForNormal(randomState, level.getSeed());
    lightEngine = new ThreadedLevelLightEngine(lightChunks, !level.dimension().equals(Level.NETHER) && !level.dimension().equals(Level.END));
    worldGenContext = new WorldGenContext(level, generator, lightEngine);
  }
  protected ThreadedLevelLightEngine getLightEngine() { return lightEngine; }
  public RandomState randomState() { return randomState; }
  public ChunkGeneratorStructureState generatorState() { return chunkGeneratorState; }
  protected ChunkHolder getUpdatingChunkIfPresent(long pos) { return updatingChunkMap.get(pos); }
  protected ChunkHolder getVisibleChunkIfPresent(long pos) { return visibleChunkMap.get(pos); }
  public synchronized void loadSpawnChunks() {
    ChunkPos spawn = new ChunkPos(level.getRespawnData().pos());
    for (int i = 0; i < 9; i++) generate(spawn.x + i % 3 - 1, spawn.z + i / 3 - 1, ChunkStatus.FULL);
    promoteChunkMap();
  }
  synchronized ChunkAccess getChunk(int x, int z, ChunkStatus status) { ChunkAccess chunk = generate(x, z, status); promoteChunkMap(); return chunk; }
  // Full chunks become visible and stay held; the others are saved and dropped.
  private void promoteChunkMap() {
    lightEngine.runLightUpdates();
    updatingChunkMap.values().forEach(holder -> { if (holder.getTickingChunk() == null) pendingUnloads.put(holder.getPos().toLong(), holder); });
    updatingChunkMap.keySet().removeAll(pendingUnloads.keySet());
    visibleChunkMap = updatingChunkMap.clone();
    for (ChunkHolder holder : pendingUnloads.values()) {
      save(holder.getLatestChunk());
      lightEngine.retainData(holder.getPos(), false);
    }
    pendingUnloads.clear();
  }
  private ChunkAccess generate(int x, int z, ChunkStatus status) {
    ChunkHolder holder = getOrLoad(x, z);
    ChunkAccess chunk = holder.getLatestChunk();
    while (!chunk.getPersistedStatus().isOrAfter(status)) {
      ChunkStatus next = ChunkStatus.getStatusList().get(chunk.getPersistedStatus().getIndex() + 1);
      // Minecraft's generation pyramid: status index and radius of the chunks each step reads.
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
        for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) if (dx != 0 || dz != 0) generate(x + dx, z + dz, ChunkStatus.getStatusList().get(needs[i]));
      }
      StaticCache2D<ChunkAccess> cache = StaticCache2D.create(x, z, radius, (cx, cz) -> updatingChunkMap.get(ChunkPos.asLong(cx, cz)).getLatestChunk());
      WorldGenContext c = worldGenContext;
      chunk = (switch (next.getName()) {
        case "structure_starts" -> generateStructureStarts(c, next, cache, chunk);
        case "structure_references" -> generateStructureReferences(c, next, cache, chunk);
        case "biomes" -> generateBiomes(c, next, cache, chunk);
        case "noise" -> generateNoise(c, next, cache, chunk);
        case "surface" -> generateSurface(c, next, cache, chunk);
        case "carvers" -> generateCarvers(c, next, cache, chunk);
        case "features" -> generateFeatures(c, next, cache, chunk);
        case "initialize_light" -> initializeLight(c, next, cache, chunk);
        case "light" -> light(c, next, cache, chunk);
        case "spawn" -> generateSpawn(c, next, cache, chunk);
        default -> full(c, next, cache, chunk);
      }).join();
      if (chunk instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(next)) proto.setPersistedStatus(next);
      holder.replaceChunk(chunk);
    }
    return chunk;
  }
  private ChunkHolder getOrLoad(int x, int z) {
    return updatingChunkMap.computeIfAbsent(ChunkPos.asLong(x, z), key -> {
      ChunkHolder holder = new ChunkHolder(new ChunkPos(x, z));
      holder.replaceChunk(load(holder.getPos()));
      return holder;
    });
  }
  private ChunkAccess load(ChunkPos pos) {
    try {
      CompoundTag tag = read(pos).join().orElse(null);
      if (tag != null) {
        ChunkAccess chunk = SerializableChunkData.parse(level, level.palettedContainerFactory(), tag).read(level, pos);
        if (chunk instanceof ImposterProtoChunk imposter) { chunk = imposter.getWrapped(); imposter.getWrapped().runPostLoad(); }
        chunk.tryMarkSaved();
        return chunk;
      }
    } catch (RuntimeException e) { LOGGER.error("Couldn't load chunk {}, regenerating it", pos, e); }
    return new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
  }
  private void save(ChunkAccess chunk) {
    if (chunk.tryMarkSaved()) {
      CompoundTag tag = SerializableChunkData.copyOf(level, chunk).write();
      write(chunk.getPos(), () -> tag);
    }
  }
  protected synchronized void saveAllChunks(boolean flush) {
    lightEngine.runLightUpdates();
    updatingChunkMap.values().forEach(holder -> save(holder.getLatestChunk()));
    if (flush) synchronize(true).join();
  }
}
