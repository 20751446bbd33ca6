// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the stand-in overworld.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.*;
import net.minecraft.util.Mth;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
  /**
   * The settings are always the overworld's, while Minecraft's generator takes its biome source
   * and settings holder as constructor arguments.
   */
  private final Holder<NoiseGeneratorSettings> settings = Holder.direct(NoiseGeneratorSettings.overworld());
  // Public here for the fused path (Minecraft: private, read through an accessor).
  public final Aquifer.FluidPicker globalFluidPicker;

  public NoiseBasedChunkGenerator() {
    super(new MultiNoiseBiomeSource());
    Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState()), sea = new Aquifer.FluidStatus(getSeaLevel(), settings.value().defaultFluid());
    globalFluidPicker = (x, y, z) -> y < Math.min(-54, getSeaLevel()) ? lava : sea;
  }
  public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
  public BiomeSource getBiomeSource() { return biomeSource; }
  public int getGenDepth() { return settings.value().noiseSettings().height(); }
  public int getSeaLevel() { return settings.value().seaLevel(); }
  public int getMinY() { return settings.value().noiseSettings().minY(); }
  private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender, RandomState random) {
    return NoiseChunk.forChunk(chunk, random, Beardifier.forStructuresInChunk(structures, chunk.getPos()), settings.value(), globalFluidPicker, blender);
  }
  public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
    NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(heightAccessor);
    int w = noise.getCellWidth(), h = noise.getCellHeight(), minX = Math.floorDiv(x, w) * w, minZ = Math.floorDiv(z, w) * w;
    int[] height = {heightAccessor.getMinY()};
    iterate(new NoiseChunk(1, randomState, minX, minZ, noise, DensityFunctions.BeardifierMarker.INSTANCE, settings.value(), globalFluidPicker, Blender.empty()),
        minX, minZ, Math.floorDiv(noise.minY(), h), Math.floorDiv(noise.height(), h), (bx, y, bz, state) -> {
          if (bx != x || bz != z || !type.isOpaque().test(state)) return false;
          height[0] = y + 1;
          return true;
        });
    return height[0];
  }
  public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structureManager, Blender.of(region), randomState));
    randomState.surfaceSystem().buildSurface(randomState, new BiomeManager(region::getNoiseBiome, region.getSeed()), chunk, noiseChunk, settings.value().surfaceRule());
  }
  /**
   * Carves its own random tunnels from a fixed recipe and ignores the biome manager and structure
   * manager, while Minecraft runs the configured carvers of nearby chunks' biomes.
   */
  public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk) {
    ChunkPos pos = chunk.getPos();
    WorldgenRandom random = new WorldgenRandom(0L);
    for (int sx = pos.x - 4; sx <= pos.x + 4; sx++) {
      for (int sz = pos.z - 4; sz <= pos.z + 4; sz++) {
        random.setLargeFeatureSeed(seed, sx, sz);
        if (random.nextInt(8) != 0) continue;
        double x = sx * 16 + random.nextInt(16), y = random.nextInt(100) - 50, z = sz * 16 + random.nextInt(16);
        double yaw = random.nextDouble() * Math.PI * 2.0, pitch = (random.nextDouble() - 0.5) / 4.0;
        int length = 40 + random.nextInt(40);
        for (int i = 0; i < length; i++) {
          x += Math.cos(yaw) * Math.cos(pitch);
          y += Math.sin(pitch);
          z += Math.sin(yaw) * Math.cos(pitch);
          yaw += (random.nextDouble() - 0.5) * 0.4;
          pitch = pitch * 0.7 + (random.nextDouble() - 0.5) * 0.2;
          carveSphere(chunk, x, y, z, 1.5 + Math.sin(Math.PI * i / length) * 2.5);
        }
      }
    }
  }
  private static void carveSphere(ChunkAccess chunk, double cx, double cy, double cz, double r) {
    ChunkPos pos = chunk.getPos();
    BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
    for (int x = Math.max(pos.getMinBlockX(), Mth.floor(cx - r)); x <= Math.min(pos.getMaxBlockX(), cx + r); x++) {
      for (int z = Math.max(pos.getMinBlockZ(), Mth.floor(cz - r)); z <= Math.min(pos.getMaxBlockZ(), cz + r); z++) {
        for (int y = Math.max(chunk.getMinY() + 1, Mth.floor(cy - r)); y <= Math.min(chunk.getMaxY() - 1, cy + r); y++) {
          BlockState state = chunk.getBlockState(block.set(x, y, z));
          if (Mth.lengthSquared(x + 0.5 - cx, y + 0.5 - cy, z + 0.5 - cz) >= r * r || state.isAir() || Heightmap.isFluid(state) || state.is(Blocks.BEDROCK)
              || Heightmap.isFluid(chunk.getBlockState(block.set(x, y + 1, z)))) continue;
          chunk.setBlockState(block.set(x, y, z), (y <= -55 ? Blocks.LAVA : Blocks.CAVE_AIR).defaultBlockState(), 0);
        }
      }
    }
  }
  public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
    NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
    NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structureManager, blender, randomState));
    Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG), worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
    BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
    iterate(noiseChunk, chunk.getPos().getMinBlockX(), chunk.getPos().getMinBlockZ(), Math.floorDiv(noise.minY(), noise.getCellHeight()), Math.floorDiv(noise.height(), noise.getCellHeight()),
        (x, y, z, state) -> {
          if (state.isAir()) return false;
          chunk.getSection(chunk.getSectionIndex(y)).setBlockState(x & 15, y & 15, z & 15, state, false);
          oceanFloor.update(x & 15, y, z & 15, state);
          worldSurface.update(x & 15, y, z & 15, state);
          if (noiseChunk.aquifer().shouldScheduleFluidUpdate() && Heightmap.isFluid(state)) chunk.markPosForPostprocessing(block.set(x, y, z));
          return false;
        });
    // The fill runs on the calling thread and returns an already completed future, while Minecraft
    // runs it asynchronously on a background executor.
    return CompletableFuture.completedFuture(chunk);
  }
  private interface BlockSink {
    boolean accept(int x, int y, int z, BlockState state);
  }
  private void iterate(NoiseChunk noiseChunk, int minX, int minZ, int cellMinY, int cellCountY, BlockSink sink) {
    int w = noiseChunk.cellWidth(), h = noiseChunk.cellHeight();
    noiseChunk.initializeForFirstCellX();
    try {
      for (int cellX = 0; cellX < noiseChunk.cellCountXZ; cellX++) {
        noiseChunk.advanceCellX(cellX);
        for (int cellZ = 0; cellZ < noiseChunk.cellCountXZ; cellZ++) {
          for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
            noiseChunk.selectCellYZ(cellY, cellZ);
            for (int inY = h - 1; inY >= 0; inY--) {
              int y = (cellMinY + cellY) * h + inY;
              noiseChunk.updateForY(y, (double) inY / h);
              for (int inX = 0; inX < w; inX++) {
                int x = minX + cellX * w + inX;
                noiseChunk.updateForX(x, (double) inX / w);
                for (int inZ = 0; inZ < w; inZ++) {
                  int z = minZ + cellZ * w + inZ;
                  noiseChunk.updateForZ(z, (double) inZ / w);
                  BlockState state = noiseChunk.getInterpolatedState();
                  if (sink.accept(x, y, z, state == null ? settings.value().defaultBlock() : state)) return;
                }
              }
            }
          }
        }
        noiseChunk.swapSlices();
      }
    } finally { noiseChunk.stopInterpolation(); }
  }
  /**
   * Only spawns pigs on grass, while Minecraft picks creatures from each biome's spawn settings.
   */
  public void spawnOriginalMobs(WorldGenRegion region) {
    ChunkPos pos = region.getCenter();
    WorldgenRandom random = new WorldgenRandom(0L);
    random.setDecorationSeed(region.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
    while (random.nextFloat() < 0.1F) {
      for (int i = 1 + random.nextInt(4); i > 0; i--) {
        int x = pos.getMinBlockX() + random.nextInt(16), z = pos.getMinBlockZ() + random.nextInt(16), y = region.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        if (!region.getBlockState(new BlockPos(x, y - 1, z)).is(Blocks.GRASS_BLOCK)) continue;
        Pig pig = EntityType.PIG.create(region.getLevel(), EntitySpawnReason.CHUNK_GENERATION);
        pig.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
        region.addFreshEntity(pig);
      }
    }
  }
}
