package com.example.pregen.terrain;

import com.example.pregen.MinecraftVersion;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.BeardifierAccessor;
import com.example.pregen.mixin.CacheOnceMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.OreVeinifier;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The cell-skipping noise fill of the fused terrain path. Each noise cell's final density is
 * bounded from its interpolated corners ({@link DensityBounds}); a cell that is positive throughout
 * is the solid default block (unless ore veins may apply: then only the veins are asked), one that
 * is non-positive throughout is what the aquifer gives without the density (block by block where its
 * barriers need it), and any other cell is filled block by block exactly as
 * {@code NoiseBasedChunkGenerator.fillFromNoise} fills it.
 */
public final class FastNoiseFill {
    /** The decisions and shortcuts counted, in the order DynamicBatchPreGen.logCellSkipping reads. */
    static final LongAdder[] CELLS = new LongAdder[21];
    private static final int AIR = 0, SOLID = 1, PER_BLOCK = 2, NEVER_POSITIVE = 3, SOLID_NEAR_VEINS = 4,
            RUN_BLOCKS = 6, RUNS_LEFT = 8, STRUCTURE_NONE = 10, STRUCTURE_SOME = 11, VEIN_FREE = 14, VEINS_ALONE = 15,
            MARKED_ONCE = 16, ORES_ABOVE = 17, SKY = 18, CORNERS_UNREAD = 19, SKY_FAILED = 20;
    /** Set while a chunk's features are placed on the fused path with the ore height shortcut allowed. */
    private static final ThreadLocal<Boolean> ORE_HEIGHTS = ThreadLocal.withInitial(() -> false);
    /** How a cell's blocks are found. */
    private static final int BLOCKS = 0, DEFAULT = 1, FLUID = 2, VEINS = 3;

    static {
        for (int i = 0; i < CELLS.length; i++) {
            CELLS[i] = new LongAdder();
        }
    }

    private FastNoiseFill() {
    }

    /** A snapshot of the running totals. */
    public static long[] cellCounts() {
        long[] counts = new long[CELLS.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = CELLS[i].sum();
        }
        return counts;
    }

    /**
     * The fused pass over one chunk: biomes as {@code createBiomes} fills them, the noise through
     * this fill, then the surface, all over one region.
     */
    public static CompletableFuture<ChunkAccess> terrain(WorldGenContext context, ChunkStatus status,
            StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
        ServerLevel level = context.level();
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) context.generator();
        RandomState random = level.getChunkSource().randomState();
        WorldGenRegion region = new WorldGenRegion(level, cache, status, chunk);
        StructureManager structures = level.structureManager().forWorldGenRegion(region);
        Blender blender = Blender.of(region);
        chunk.fillBiomesFromNoise(generator.getBiomeSource(), random.sampler());
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        Beardifier beardifier = Beardifier.forStructuresInChunk(structures, chunk.getPos());
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> NoiseChunk.forChunk(c, random, beardifier, settings,
                generator.globalFluidPicker, blender));
        fill(chunk, noise, random, beardifier, settings, blender);
        // The surface rules read the chunk's biomes only from a chunk past the noise status.
        if (chunk instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(ChunkStatus.NOISE)) {
            proto.setPersistedStatus(ChunkStatus.NOISE);
        }
        if (SurfaceBiomes.enabled && WorldgenCompat.surfaceShortcutsAllowed()) {
            // What the generator's buildSurface does, with the biomes looked up per column.
            DeepSurface.buildSurface(random, SurfaceBiomes.manager(region, chunk), chunk, noise,
                    settings.surfaceRule());
        } else {
            generator.buildSurface(region, structures, random, chunk);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The feature step, with ore placement tries above the terrain skipped. */
    public static CompletableFuture<ChunkAccess> features(WorldGenContext context, ChunkStatus status,
            StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
        ORE_HEIGHTS.set(WorldgenCompat.oreHeightsAllowed());
        try {
            return ChunkStatusTasks.generateFeatures(context, status, cache, chunk);
        } finally {
            ORE_HEIGHTS.set(false);
        }
    }

    /**
     * The block an ore placement tries. At or above the world surface heightmap there is no stone
     * for an ore to replace (features after the noise place none), so air is given without looking.
     */
    public static BlockState oreTarget(WorldGenLevel level, BlockPos pos) {
        if (ORE_HEIGHTS.get()
                && pos.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, pos.getX(), pos.getZ())) {
            CELLS[ORES_ABOVE].increment();
            return Blocks.AIR.defaultBlockState();
        }
        return level.getBlockState(pos);
    }

    /** Fills the chunk's noise in fillFromNoise's order, so heightmaps come out the same. */
    static void fill(ChunkAccess chunk, NoiseChunk noise, RandomState random, Beardifier beardifier,
            NoiseGeneratorSettings settings, Blender blender) {
        NoiseSettings noiseSettings =
                settings.noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int w = noise.cellWidth();
        int h = noise.cellHeight();
        int cellMinY = Math.floorDiv(noiseSettings.minY(), h);
        int cellsY = Math.floorDiv(noiseSettings.height(), h);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        boolean skipping = WorldgenCompat.fastNoiseFillAllowed();
        boolean fluidShortcut = skipping && WorldgenCompat.aquiferOptimizationAllowed();
        Cells cells = new Cells(chunk, noise, settings.defaultBlock(), skipping && WorldgenCompat.blockBitsAllowed());
        // The router mapped through the noise chunk's wrap gives back its own interpolators.
        NoiseRouter router = random.router();
        DensityBounds density = null;
        DensityBounds ridged = null;
        DensityBounds toggle = null;
        DensityBounds beard = null;
        List<NoiseChunk.NoiseInterpolator> interpolators = new ArrayList<>();
        int[] once = {0};
        if (skipping) {
            if (WorldgenCompat.noiseChunkWrapAllowed()) {
                try {
                    MinecraftVersion.recursiveVisitor();
                } catch (ClassNotFoundException notThisVersion) {
                    // Before Minecraft 26.2 the router is mapped with mapAll, as below.
                }
            }
            density = DensityBounds.compile(DensityFunctions.add(router.finalDensity(), beardifier).mapAll(f -> {
                DensityFunction wrapped = noise.wrap(f);
                if (wrapped instanceof NoiseChunk.NoiseInterpolator interpolator) {
                    interpolators.add(interpolator);
                }
                once[0] += wrapped instanceof CacheOnceMarker ? 1 : 0;
                return wrapped;
            }), blender);
            synchronized (CELLS) {
                if (CELLS[MARKED_ONCE].sum() == 0) {
                    CELLS[MARKED_ONCE].add(once[0]);
                }
            }
            if (settings.oreVeinsEnabled()) {
                DensityFunction veinToggle = router.veinToggle().mapAll(noise::wrap);
                DensityFunction veinRidged = router.veinRidged().mapAll(noise::wrap);
                cells.veins = OreVeinifier.create(veinToggle, veinRidged, router.veinGap().mapAll(noise::wrap),
                        random.oreRandom());
                ridged = DensityBounds.compile(veinRidged, blender);
                toggle = DensityBounds.compile(veinToggle, blender);
            }
            BeardifierAccessor pieces = (BeardifierAccessor) (Object) beardifier;
            if (!CellBeards.pieces(pieces).isEmpty() || !CellBeards.junctions(pieces).isEmpty()) {
                beard = DensityBounds.compile(beardifier, blender);
            }
        }
        int n = 16 / w;
        int[] sky = new int[n * n];
        Arrays.fill(sky, cellsY);
        if (fluidShortcut && beard == null && blender == Blender.empty() && !interpolators.isEmpty()) {
            skyLines(sky, density, interpolators.get(0), minX, minZ, w, h, cellMinY, cellsY);
        }
        noise.initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < 16 / w; cellX++) {
                noise.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < 16 / w; cellZ++) {
                    for (int cellY = cellsY - 1; cellY >= 0; cellY--) {
                        noise.selectCellYZ(cellY, cellZ);
                        int x0 = minX + cellX * w;
                        int y0 = (cellMinY + cellY) * h;
                        int z0 = minZ + cellZ * w;
                        if (!skipping) {
                            cells.blocks(BLOCKS, x0, y0, z0);
                            continue;
                        }
                        int how = BLOCKS;
                        if (cellY >= sky[cellX * n + cellZ]) {
                            CELLS[SKY].increment();
                            CELLS[CORNERS_UNREAD].add(8L * interpolators.size());
                            count(FLUID, cells.blocks(FLUID, x0, y0, z0));
                            continue;
                        }
                        density.evaluate(cellY, cellZ, x0, y0, z0, w, h);
                        if (beard != null) {
                            beard.evaluate(cellY, cellZ, x0, y0, z0, w, h);
                            CELLS[beard.maxAbs() == 0.0D ? STRUCTURE_NONE : STRUCTURE_SOME].increment();
                        }
                        if (density.allPositive()) {
                            how = cells.veins == null || veinFree(ridged, toggle, cellY, cellZ, x0, y0, z0, w, h)
                                    ? DEFAULT : fluidShortcut ? VEINS : BLOCKS;
                            if (how == BLOCKS) {
                                // The aquifer, which may be changed, is asked before the veins.
                                CELLS[SOLID_NEAR_VEINS].increment();
                            }
                        } else if (density.allNonPositive() && fluidShortcut) {
                            how = FLUID;
                        }
                        count(how, cells.blocks(how, x0, y0, z0));
                    }
                }
                noise.swapSlices();
            }
        } finally {
            noise.stopInterpolation();
            for (int i = 0; i < cells.runsIn.length; i++) {
                if (cells.runsIn[i]) {
                    chunk.getSection(i).recalcBlockCounts();
                }
            }
        }
    }

    /**
     * For each cell column, the lowest cell from which up the final density is non-positive, found
     * before any cell is filled: the interpolated function's upper bound over the column's four
     * corner columns (interpolation stays within its corners) must prove the density non-positive.
     */
    private static void skyLines(int[] sky, DensityBounds density, NoiseChunk.NoiseInterpolator interpolator,
            int minX, int minZ, int w, int h, int cellMinY, int cellsY) {
        DensityBounds inner = DensityBounds.compileAtPoint(((DensityFunctions.MarkerOrMarked) interpolator).wrapped());
        if (!inner.decidable()) {
            return;
        }
        int top = (cellMinY + cellsY) * h;
        int n = 16 / w;
        for (int c = 0; c < sky.length; c++) {
            int x = minX + c / n * w;
            int z = minZ + c % n * w;
            int cellY = cellsY;
            for (; cellY > 0; cellY--) {
                int y = (cellMinY + cellY - 1) * h;
                double upper = Math.max(Math.max(inner.upperOver(x, z, y, top), inner.upperOver(x + w, z, y, top)),
                        Math.max(inner.upperOver(x, z + w, y, top), inner.upperOver(x + w, z + w, y, top)));
                if (!density.nonPositiveWhenAtMost(interpolator, upper, y, top - 1)) {
                    break;
                }
            }
            if (cellY == cellsY) {
                CELLS[SKY_FAILED].increment();
            }
            sky[c] = cellY;
        }
    }

    /** No vein where the ridge stays at or above zero or the toggle stays below 0.4 in size. */
    private static boolean veinFree(DensityBounds ridged, DensityBounds toggle, int cellY, int cellZ,
            int x0, int y0, int z0, int w, int h) {
        ridged.evaluate(cellY, cellZ, x0, y0, z0, w, h);
        if (ridged.allPositive()) {
            CELLS[VEIN_FREE].increment();
            return true;
        }
        toggle.evaluate(cellY, cellZ, x0, y0, z0, w, h);
        if (toggle.maxAbs() < 0.4D - DensityBounds.DECISION_MARGIN) {
            CELLS[VEIN_FREE].increment();
            return true;
        }
        return false;
    }

    private static void count(int how, boolean placed) {
        switch (how) {
            case DEFAULT -> CELLS[SOLID].increment();
            case VEINS -> CELLS[VEINS_ALONE].increment();
            case FLUID -> {
                if (placed) {
                    CELLS[PER_BLOCK].increment();
                    CELLS[NEVER_POSITIVE].increment();
                } else {
                    CELLS[AIR].increment();
                }
            }
            default -> CELLS[PER_BLOCK].increment();
        }
    }

    /** Writes one cell's blocks as fillFromNoise writes them; the position the aquifer reads. */
    private static final class Cells extends DensityBounds.Point {
        private final ChunkAccess chunk;
        private final NoiseChunk noise;
        private final BlockState defaultBlock;
        private final Aquifer aquifer;
        private final Heightmap oceanFloor;
        private final Heightmap worldSurface;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /** Whether runs are written at once, and the sections they were written into. */
        private final boolean runs;
        final boolean[] runsIn;
        private NoiseChunk.BlockStateFiller veins;

        Cells(ChunkAccess chunk, NoiseChunk noise, BlockState defaultBlock, boolean runs) {
            this.chunk = chunk;
            this.runs = runs;
            runsIn = new boolean[chunk.getSectionsCount()];
            this.noise = noise;
            this.defaultBlock = defaultBlock;
            aquifer = noise.aquifer();
            oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
            worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        }

        /** Whether any block other than air was placed. */
        boolean blocks(int how, int x0, int y0, int z0) {
            int w = noise.cellWidth();
            int h = noise.cellHeight();
            boolean interpolate = how != DEFAULT;
            boolean placed = false;
            for (int inY = h - 1; inY >= 0; inY--) {
                y = y0 + inY;
                if (interpolate) {
                    noise.updateForY(y, (double) inY / h);
                }
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                if (how == DEFAULT && runs) {
                    // Rows along X are runs in the container; the heightmaps are updated as before.
                    for (int inZ = 0; inZ < w; inZ++) {
                        z = z0 + inZ;
                        boolean written =
                                BlockBits.fill(section, (y & 15) << 8 | (z & 15) << 4 | x0 & 15, w, defaultBlock);
                        if (written) {
                            CELLS[RUN_BLOCKS].add(w);
                            runsIn[chunk.getSectionIndex(y)] = true;
                        } else {
                            CELLS[RUNS_LEFT].increment();
                        }
                        for (int inX = 0; inX < w; inX++) {
                            x = x0 + inX;
                            if (!written) {
                                section.setBlockState(x & 15, y & 15, z & 15, defaultBlock, false);
                            }
                            oceanFloor.update(x & 15, y, z & 15, defaultBlock);
                            worldSurface.update(x & 15, y, z & 15, defaultBlock);
                        }
                    }
                    placed = true;
                    continue;
                }
                for (int inX = 0; inX < w; inX++) {
                    x = x0 + inX;
                    if (interpolate) {
                        noise.updateForX(x, (double) inX / w);
                    }
                    for (int inZ = 0; inZ < w; inZ++) {
                        z = z0 + inZ;
                        BlockState state;
                        if (how == DEFAULT) {
                            state = defaultBlock;
                        } else if (how == FLUID) {
                            // A non-positive density is all the aquifer is given here. Where its
                            // barriers need the density itself, the block is found as fillFromNoise
                            // finds it.
                            state = aquifer.computeSubstance(this, 0.0D);
                            if (state == null) {
                                noise.updateForZ(z, (double) inZ / w);
                                state = noise.getInterpolatedState();
                            }
                        } else {
                            noise.updateForZ(z, (double) inZ / w);
                            state = how == VEINS ? veins.calculate(noise) : noise.getInterpolatedState();
                        }
                        if (state == null) {
                            state = defaultBlock;
                        }
                        if (state.isAir()) {
                            continue;
                        }
                        placed = true;
                        section.setBlockState(x & 15, y & 15, z & 15, state, false);
                        oceanFloor.update(x & 15, y, z & 15, state);
                        worldSurface.update(x & 15, y, z & 15, state);
                        if (aquifer.shouldScheduleFluidUpdate()
                                && (state.is(Blocks.WATER) || state.is(Blocks.LAVA))) {
                            chunk.markPosForPostprocessing(pos.set(x, y, z));
                        }
                    }
                }
            }
            return placed;
        }
    }
}
