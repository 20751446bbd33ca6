// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the stand-in
// overworld, deterministic from the level seed.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings = Holder.direct(NoiseGeneratorSettings.overworld());
    private final Aquifer.FluidPicker globalFluidPicker;

    public NoiseBasedChunkGenerator() {
        super(new MultiNoiseBiomeSource());
        NoiseGeneratorSettings s = settings.value();
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(s.seaLevel(), s.defaultFluid());
        globalFluidPicker = (x, y, z) -> y < Math.min(-54, s.seaLevel()) ? lava : sea;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    public int getGenDepth() { return settings.value().noiseSettings().height(); }
    public int getSeaLevel() { return settings.value().seaLevel(); }
    public int getMinY() { return settings.value().noiseSettings().minY(); }

    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender, RandomState random) {
        return NoiseChunk.forChunk(chunk, random, Beardifier.forStructuresInChunk(structures, chunk.getPos()), settings.value(),
                globalFluidPicker, blender);
    }

    /** The first Y above the column's last block the type counts, from a one-cell noise chunk. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        NoiseGeneratorSettings s = settings.value();
        NoiseSettings noise = s.noiseSettings().clampToHeightAccessor(heightAccessor);
        int w = noise.getCellWidth();
        int h = noise.getCellHeight();
        int cellMinY = Math.floorDiv(noise.minY(), h);
        NoiseChunk chunk = new NoiseChunk(1, randomState, Math.floorDiv(x, w) * w, Math.floorDiv(z, w) * w, noise,
                DensityFunctions.BeardifierMarker.INSTANCE, s, globalFluidPicker, Blender.empty());
        chunk.initializeForFirstCellX();
        chunk.advanceCellX(0);
        try {
            for (int cellY = Math.floorDiv(noise.height(), h) - 1; cellY >= 0; cellY--) {
                chunk.selectCellYZ(cellY, 0);
                for (int inY = h - 1; inY >= 0; inY--) {
                    int y = (cellMinY + cellY) * h + inY;
                    chunk.updateForY(y, (double) inY / h);
                    chunk.updateForX(x, (double) Math.floorMod(x, w) / w);
                    chunk.updateForZ(z, (double) Math.floorMod(z, w) / w);
                    BlockState state = chunk.getInterpolatedState();
                    if (type.isOpaque().test(state == null ? s.defaultBlock() : state)) return y + 1;
                }
            }
        } finally {
            chunk.stopInterpolation();
        }
        return heightAccessor.getMinY();
    }

    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structureManager, Blender.of(region), randomState));
        randomState.surfaceSystem().buildSurface(randomState, new BiomeManager(region::getNoiseBiome, region.getSeed()), chunk,
                noiseChunk, settings.value().surfaceRule());
    }

    /** Carves worm tunnels started from the chunks within 4 of this one (one start in 8). */
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                             StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        WorldgenRandom random = new WorldgenRandom(0L);
        for (int sx = pos.x - 4; sx <= pos.x + 4; sx++) {
            for (int sz = pos.z - 4; sz <= pos.z + 4; sz++) {
                random.setLargeFeatureSeed(seed, sx, sz);
                if (random.nextInt(8) != 0) continue;
                double x = sx * 16 + random.nextInt(16);
                double y = random.nextInt(100) - 50;
                double z = sz * 16 + random.nextInt(16);
                double yaw = random.nextDouble() * Math.PI * 2.0;
                double pitch = (random.nextDouble() - 0.5) / 4.0;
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

    /** Turns the sphere's part in the chunk into cave air (lava below -54), sparing fluids and bedrock. */
    private static void carveSphere(ChunkAccess chunk, double cx, double cy, double cz, double r) {
        ChunkPos pos = chunk.getPos();
        BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
        for (int x = Math.max(pos.getMinBlockX(), Mth.floor(cx - r)); x <= Math.min(pos.getMaxBlockX(), cx + r); x++) {
            for (int z = Math.max(pos.getMinBlockZ(), Mth.floor(cz - r)); z <= Math.min(pos.getMaxBlockZ(), cz + r); z++) {
                for (int y = Math.max(chunk.getMinY() + 1, Mth.floor(cy - r)); y <= Math.min(chunk.getMaxY() - 1, cy + r); y++) {
                    if (Mth.lengthSquared(x + 0.5 - cx, y + 0.5 - cy, z + 0.5 - cz) >= r * r) continue;
                    BlockState state = chunk.getBlockState(block.set(x, y, z));
                    if (state.isAir() || Heightmap.isFluid(state) || state.is(Blocks.BEDROCK)
                            || Heightmap.isFluid(chunk.getBlockState(block.set(x, y + 1, z)))) continue;
                    chunk.setBlockState(block.set(x, y, z), (y <= -55 ? Blocks.LAVA : Blocks.CAVE_AIR).defaultBlockState(), 0);
                }
            }
        }
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                        StructureManager structureManager, ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int h = noise.getCellHeight();
        int cellCountY = Math.floorDiv(noise.height(), h);
        if (cellCountY > 0) {
            doFill(chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structureManager, blender, randomState)), chunk,
                    Math.floorDiv(noise.minY(), h), cellCountY);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** Minecraft's fill: cell by cell, interpolating the density, top to bottom within each column of cells. */
    private void doFill(NoiseChunk noiseChunk, ChunkAccess chunk, int cellMinY, int cellCountY) {
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        Aquifer aquifer = noiseChunk.aquifer();
        BlockPos.MutableBlockPos block = new BlockPos.MutableBlockPos();
        int w = noiseChunk.cellWidth();
        int h = noiseChunk.cellHeight();
        BlockState air = Blocks.AIR.defaultBlockState();
        noiseChunk.initializeForFirstCellX();
        for (int cellX = 0; cellX < 16 / w; cellX++) {
            noiseChunk.advanceCellX(cellX);
            for (int cellZ = 0; cellZ < 16 / w; cellZ++) {
                for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                    noiseChunk.selectCellYZ(cellY, cellZ);
                    for (int inY = h - 1; inY >= 0; inY--) {
                        int y = (cellMinY + cellY) * h + inY;
                        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                        noiseChunk.updateForY(y, (double) inY / h);
                        for (int inX = 0; inX < w; inX++) {
                            int x = minX + cellX * w + inX;
                            noiseChunk.updateForX(x, (double) inX / w);
                            for (int inZ = 0; inZ < w; inZ++) {
                                int z = minZ + cellZ * w + inZ;
                                noiseChunk.updateForZ(z, (double) inZ / w);
                                BlockState state = noiseChunk.getInterpolatedState();
                                if (state == null) state = settings.value().defaultBlock();
                                if (state == air) continue;
                                section.setBlockState(x & 15, y & 15, z & 15, state, false);
                                oceanFloor.update(x & 15, y, z & 15, state);
                                worldSurface.update(x & 15, y, z & 15, state);
                                if (aquifer.shouldScheduleFluidUpdate() && Heightmap.isFluid(state)) {
                                    chunk.markPosForPostprocessing(block.set(x, y, z));
                                }
                            }
                        }
                    }
                }
            }
            noiseChunk.swapSlices();
        }
        noiseChunk.stopInterpolation();
    }

    /** Pigs on grass in about one chunk of ten, as Minecraft's first spawn of passive mobs. */
    public void spawnOriginalMobs(WorldGenRegion region) {
        ChunkPos pos = region.getCenter();
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setDecorationSeed(region.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        while (random.nextFloat() < 0.1F) {
            for (int i = 1 + random.nextInt(4); i > 0; i--) {
                int x = pos.getMinBlockX() + random.nextInt(16);
                int z = pos.getMinBlockZ() + random.nextInt(16);
                int y = region.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                if (region.getBlockState(new BlockPos(x, y - 1, z)).is(Blocks.GRASS_BLOCK)) {
                    Pig pig = EntityType.PIG.create(region.getLevel(), EntitySpawnReason.CHUNK_GENERATION);
                    pig.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360.0F, 0.0F);
                    region.addFreshEntity(pig);
                }
            }
        }
    }
}
