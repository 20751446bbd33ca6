// Stand-in for Minecraft 1.21.10's ChunkGenerator: features are ores and oaks.
package net.minecraft.world.level.chunk;
import java.util.*;
import java.util.concurrent.*;
import net.minecraft.core.*;
import net.minecraft.resources.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.levelgen.blending.*;
import net.minecraft.world.level.levelgen.feature.*;
import net.minecraft.world.level.levelgen.structure.*;
import net.minecraft.world.level.levelgen.structure.templatesystem.*;
public abstract class ChunkGenerator {
  protected final BiomeSource biomeSource;
  protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }
  public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk,
      StructureTemplateManager templateManager, ResourceKey<Level> level) {
    if (!structureManager.shouldGenerateStructures()) return;
    // Tries only the one structure, Structure.RUIN, in each chunk; Minecraft's generator walks the
    // placement of every structure set for the chunk.
    StructureStart start = Structure.RUIN.generate(this, structureState.randomState(), structureState.getLevelSeed(), chunk.getPos(), chunk.getHeightAccessorForGeneration());
    if (start.isValid()) structureManager.setStartForStructure(null, Structure.RUIN, start, chunk);
  }
  public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
    ChunkPos pos = chunk.getPos();
    for (int x = pos.x - 8; x <= pos.x + 8; x++) {
      for (int z = pos.z - 8; z <= pos.z + 8; z++) {
        ChunkAccess other = level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, false);
        if (other == null) continue;
        for (StructureStart start : other.getAllStarts().values()) {
          if (start.getPieces().stream().anyMatch(p -> p.isCloseToChunk(pos, 0))) structureManager.addReferenceForStructure(null, start.getStructure(), ChunkPos.asLong(x, z), chunk);
        }
      }
    }
  }
  /**
   * Fills biomes on the calling thread and returns an already completed future; Minecraft runs
   * this step asynchronously on a background executor.
   */
  public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
    chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
    return CompletableFuture.completedFuture(chunk);
  }
  /**
   * Places only structure pieces, twelve ore veins (eight coal, four iron) and at most eight oaks;
   * Minecraft's version places each biome's feature lists step by step.
   */
  public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    ChunkPos pos = chunk.getPos();
    int minX = pos.getMinBlockX(), minZ = pos.getMinBlockZ();
    WorldgenRandom random = new WorldgenRandom(0L);
    long seed = random.setDecorationSeed(level.getSeed(), minX, minZ);
    BoundingBox box = new BoundingBox(minX, level.getMinY(), minZ, minX + 15, level.getMaxY(), minZ + 15);
    for (StructureStart start : structureManager.startsForStructure(pos, s -> true)) start.placeInChunk(level, box);
    random.setFeatureSeed(seed, 0, 6);
    for (int i = 0; i < 12; i++) {
      BlockPos origin = new BlockPos(minX + random.nextInt(16), random.nextInt(128) - 64, minZ + random.nextInt(16));
      new OreFeature().place(level, random, origin, (i < 8 ? Blocks.COAL_ORE : Blocks.IRON_ORE).defaultBlockState(), 8);
    }
    random.setFeatureSeed(seed, 1, 9);
    for (int i = 0; i < 8; i++) {
      int x = minX + random.nextInt(16), z = minZ + random.nextInt(16), y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
      if (random.nextInt(chunk.getNoiseBiome(x >> 2, y >> 2, z >> 2).is(Biomes.FOREST) ? 2 : 24) == 0) placeTree(level, random, new BlockPos(x, y, z));
    }
  }
  // An oak on grass or dirt, its leaves reaching into the neighbouring chunks.
  private static void placeTree(WorldGenLevel level, Random random, BlockPos origin) {
    BlockState ground = level.getBlockState(origin.below());
    int height = 4 + random.nextInt(3);
    if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT) || level.isOutsideBuildHeight(origin.getY() + height + 1)) return;
    for (int dy = height - 2; dy <= height + 1; dy++) {
      int radius = dy > height - 1 ? 1 : 2;
      for (int dx = -radius; dx <= radius; dx++) {
        for (int dz = -radius; dz <= radius; dz++) {
          BlockPos pos = new BlockPos(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
          if ((Math.abs(dx) != radius || Math.abs(dz) != radius || dy <= height && !random.nextBoolean()) && level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 2);
          }
        }
      }
    }
    level.setBlock(origin.below(), Blocks.DIRT.defaultBlockState(), 2);
    for (int dy = 0; dy < height; dy++) level.setBlock(origin.above(dy), Blocks.OAK_LOG.defaultBlockState(), 2);
  }
  public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk);
  public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);
  public abstract void spawnOriginalMobs(WorldGenRegion region);
  public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);
  public abstract int getGenDepth();
  public abstract int getSeaLevel();
  public abstract int getMinY();
  public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);
}
