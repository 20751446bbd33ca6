// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseChunk: cells of 4x8x4 blocks; each
// interpolator keeps slice0/slice1 ([cellCountXZ + 1][cellCountY + 1]) of cell corners at the cell's X start
// and end.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

public class NoiseChunk implements DensityFunction.FunctionContext {
    final int cellCountXZ, cellCountY, cellNoiseMinY, firstNoiseX, firstNoiseZ, noiseSizeXZ, cellWidth, cellHeight;
    private final int firstCellX, firstCellZ;
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    private final Map<DensityFunction, DensityFunction> wrapped = new HashMap<>();
    private final Aquifer aquifer;
    private final DensityFunction preliminarySurfaceLevel;
    private final BlockStateFiller blockStateRule;
    private final Blender blender;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    boolean interpolating;
    private int cellStartBlockX, cellStartBlockZ;
    int cellStartBlockY, inCellX, inCellY, inCellZ;
    long interpolationCounter;
    private final DensityFunction.ContextProvider sliceFillingContextProvider = new DensityFunction.ContextProvider() {
        public DensityFunction.FunctionContext forIndex(int index) {
            cellStartBlockY = (index + cellNoiseMinY) * cellHeight;
            interpolationCounter++;
            inCellY = 0;
            return NoiseChunk.this;
        }

        public void fillAllDirectly(double[] values, DensityFunction function) {
            for (int i = 0; i < values.length; i++) values[i] = function.compute(forIndex(i));
        }
    };

    public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState, DensityFunctions.BeardifierOrMarker beardifier,
                                      NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        ChunkPos pos = chunk.getPos();
        return new NoiseChunk(16 / noise.getCellWidth(), randomState, pos.getMinBlockX(), pos.getMinBlockZ(), noise,
                beardifier, settings, fluidPicker, blender);
    }

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings,
                      DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
                      Aquifer.FluidPicker fluidPicker, Blender blender) {
        cellWidth = noiseSettings.getCellWidth();
        cellHeight = noiseSettings.getCellHeight();
        this.cellCountXZ = cellCountXZ;
        cellCountY = Math.floorDiv(noiseSettings.height(), cellHeight);
        cellNoiseMinY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        firstCellX = Math.floorDiv(firstBlockX, cellWidth);
        firstCellZ = Math.floorDiv(firstBlockZ, cellWidth);
        firstNoiseX = QuartPos.fromBlock(firstBlockX);
        firstNoiseZ = QuartPos.fromBlock(firstBlockZ);
        noiseSizeXZ = QuartPos.fromBlock(cellCountXZ * cellWidth);
        this.blender = blender;
        this.beardifier = beardifier;
        NoiseRouter router = randomState.router().mapAll(this::wrap);
        preliminarySurfaceLevel = router.preliminarySurfaceLevel();
        aquifer = settings.isAquifersEnabled()
                ? Aquifer.create(this, new ChunkPos(firstBlockX >> 4, firstBlockZ >> 4), router, randomState.aquiferRandom(),
                        noiseSettings.minY(), noiseSettings.height(), fluidPicker)
                : Aquifer.createDisabled(fluidPicker);
        DensityFunction density = DensityFunctions.add(router.finalDensity(), DensityFunctions.BeardifierMarker.INSTANCE)
                .mapAll(this::wrap);
        List<BlockStateFiller> rules = new ArrayList<>();
        rules.add(context -> aquifer.computeSubstance(context, density.compute(context)));
        if (settings.oreVeinsEnabled()) {
            rules.add(OreVeinifier.create(router.veinToggle(), router.veinRidged(), router.veinGap(), randomState.oreRandom()));
        }
        blockStateRule = new MaterialRuleList(rules.toArray(new BlockStateFiller[0]));
    }

    public int blockX() { return cellStartBlockX + inCellX; }
    public int blockY() { return cellStartBlockY + inCellY; }
    public int blockZ() { return cellStartBlockZ + inCellZ; }
    public Blender getBlender() { return blender; }
    public Aquifer aquifer() { return aquifer; }
    public int cellWidth() { return cellWidth; }
    public int cellHeight() { return cellHeight; }

    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        int x = QuartPos.toBlock(QuartPos.fromBlock(blockX));
        int z = QuartPos.toBlock(QuartPos.fromBlock(blockZ));
        return Mth.floor(preliminarySurfaceLevel.compute(new DensityFunction.SinglePointContext(x, 0, z)));
    }

    public void initializeForFirstCellX() {
        if (interpolating) throw new IllegalStateException("Staring interpolation twice");
        interpolating = true;
        interpolationCounter = 0L;
        fillSlice(true, firstCellX);
    }

    private void fillSlice(boolean first, int cellX) {
        cellStartBlockX = cellX * cellWidth;
        inCellX = 0;
        for (int zi = 0; zi < cellCountXZ + 1; zi++) {
            cellStartBlockZ = (firstCellZ + zi) * cellWidth;
            inCellZ = 0;
            for (NoiseInterpolator interpolator : interpolators) {
                interpolator.noiseFiller.fillArray((first ? interpolator.slice0 : interpolator.slice1)[zi], sliceFillingContextProvider);
            }
        }
    }

    public void advanceCellX(int cellX) {
        fillSlice(false, firstCellX + cellX + 1);
        cellStartBlockX = (firstCellX + cellX) * cellWidth;
    }

    public void selectCellYZ(int cellY, int cellZ) {
        for (NoiseInterpolator interpolator : interpolators) interpolator.selectCellYZ(cellY, cellZ);
        cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
        cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
    }

    public void updateForY(int blockY, double t) {
        inCellY = blockY - cellStartBlockY;
        for (NoiseInterpolator interpolator : interpolators) interpolator.updateForY(t);
    }

    public void updateForX(int blockX, double t) {
        inCellX = blockX - cellStartBlockX;
        for (NoiseInterpolator interpolator : interpolators) interpolator.updateForX(t);
    }

    public void updateForZ(int blockZ, double t) {
        inCellZ = blockZ - cellStartBlockZ;
        interpolationCounter++;
        for (NoiseInterpolator interpolator : interpolators) interpolator.value = Mth.lerp(t, interpolator.valueZ0, interpolator.valueZ1);
    }

    public void swapSlices() {
        for (NoiseInterpolator interpolator : interpolators) {
            double[][] t = interpolator.slice0;
            interpolator.slice0 = interpolator.slice1;
            interpolator.slice1 = t;
        }
    }

    public void stopInterpolation() {
        if (!interpolating) throw new IllegalStateException("Staring interpolation twice");
        interpolating = false;
    }

    /** The block for the current position, or null for the default block. */
    public BlockState getInterpolatedState() { return blockStateRule.calculate(this); }

    protected DensityFunction wrap(DensityFunction function) {
        DensityFunction known = wrapped.get(function);
        if (known == null) wrapped.put(function, known = wrapNew(function));
        return known;
    }

    private DensityFunction wrapNew(DensityFunction function) {
        if (function instanceof DensityFunctions.Marker marker) {
            return switch (marker.type()) {
                case Interpolated -> new NoiseInterpolator(marker.wrapped());
                case FlatCache -> new FlatCache(marker.wrapped());
                case Cache2D -> new Cache2D(marker.wrapped());
                case CacheOnce -> new CacheOnce(marker.wrapped());
            };
        }
        if (function == DensityFunctions.BeardifierMarker.INSTANCE) return beardifier;
        return function instanceof DensityFunctions.HolderHolder holder ? holder.function().value() : function;
    }

    @FunctionalInterface
    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }

    /** Base of the chunk's interpolators and caches: fills arrays point by point. */
    abstract static class Wrapper implements DensityFunctions.MarkerOrMarked {
        public void fillArray(double[] values, DensityFunction.ContextProvider provider) { provider.fillAllDirectly(values, this); }
    }

    public class NoiseInterpolator extends Wrapper {
        double[][] slice0 = new double[cellCountXZ + 1][cellCountY + 1];
        double[][] slice1 = new double[cellCountXZ + 1][cellCountY + 1];
        private final DensityFunction noiseFiller;
        private double noise000, noise001, noise100, noise101, noise010, noise011, noise110, noise111, valueXZ00, valueXZ10,
                valueXZ01, valueXZ11, valueZ0, valueZ1, value;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            interpolators.add(this);
        }

        void selectCellYZ(int y, int z) {
            noise000 = slice0[z][y];
            noise001 = slice0[z + 1][y];
            noise100 = slice1[z][y];
            noise101 = slice1[z + 1][y];
            noise010 = slice0[z][y + 1];
            noise011 = slice0[z + 1][y + 1];
            noise110 = slice1[z][y + 1];
            noise111 = slice1[z + 1][y + 1];
        }

        void updateForY(double t) {
            valueXZ00 = Mth.lerp(t, noise000, noise010);
            valueXZ10 = Mth.lerp(t, noise100, noise110);
            valueXZ01 = Mth.lerp(t, noise001, noise011);
            valueXZ11 = Mth.lerp(t, noise101, noise111);
        }

        void updateForX(double t) {
            valueZ0 = Mth.lerp(t, valueXZ00, valueXZ10);
            valueZ1 = Mth.lerp(t, valueXZ01, valueXZ11);
        }

        public double compute(DensityFunction.FunctionContext context) {
            if (context != NoiseChunk.this) return noiseFiller.compute(context);
            if (!interpolating) throw new IllegalStateException("Trying to sample interpolator outside the interpolation loop");
            return value;
        }

        public DensityFunction wrapped() { return noiseFiller; }
        public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.Interpolated; }
    }

    /** Values at quart (4-block) columns over the chunk, Y ignored. */
    class FlatCache extends Wrapper {
        private final DensityFunction noiseFiller;
        final double[][] values = new double[noiseSizeXZ + 1][noiseSizeXZ + 1];

        FlatCache(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            for (int i = 0; i <= noiseSizeXZ; i++) {
                for (int j = 0; j <= noiseSizeXZ; j++) {
                    values[i][j] = noiseFiller.compute(new DensityFunction.SinglePointContext(
                            QuartPos.toBlock(firstNoiseX + i), 0, QuartPos.toBlock(firstNoiseZ + j)));
                }
            }
        }

        public double compute(DensityFunction.FunctionContext context) {
            int i = QuartPos.fromBlock(context.blockX()) - firstNoiseX;
            int j = QuartPos.fromBlock(context.blockZ()) - firstNoiseZ;
            return i >= 0 && j >= 0 && i < values.length && j < values.length ? values[i][j] : noiseFiller.compute(context);
        }

        public DensityFunction wrapped() { return noiseFiller; }
        public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.FlatCache; }
    }

    /** The last column's value. */
    static class Cache2D extends Wrapper {
        private final DensityFunction function;
        private long lastPos2D = ChunkPos.INVALID_CHUNK_POS;
        private double lastValue;

        Cache2D(DensityFunction function) {
            this.function = function;
        }

        public double compute(DensityFunction.FunctionContext context) {
            long pos = ChunkPos.asLong(context.blockX(), context.blockZ());
            if (lastPos2D != pos) {
                lastPos2D = pos;
                lastValue = function.compute(context);
            }
            return lastValue;
        }

        public DensityFunction wrapped() { return function; }
        public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.Cache2D; }
    }

    /** The value at the chunk's current position, computed once per position. */
    class CacheOnce extends Wrapper {
        private final DensityFunction function;
        private long lastCounter = -1L;
        private double lastValue;

        CacheOnce(DensityFunction function) {
            this.function = function;
        }

        public double compute(DensityFunction.FunctionContext context) {
            if (context != NoiseChunk.this) return function.compute(context);
            if (lastCounter != interpolationCounter) {
                lastCounter = interpolationCounter;
                lastValue = function.compute(context);
            }
            return lastValue;
        }

        public DensityFunction wrapped() { return function; }
        public DensityFunctions.Marker.Type type() { return DensityFunctions.Marker.Type.CacheOnce; }
    }
}
