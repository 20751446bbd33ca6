// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseChunk: cells of 4x8x4 blocks.
package net.minecraft.world.level.levelgen;

import java.util.*;
import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.DensityFunction.*;
import net.minecraft.world.level.levelgen.DensityFunctions.*;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

public class NoiseChunk implements FunctionContext, ContextProvider {
  final int cellCountXZ, cellCountY, cellNoiseMinY, firstNoiseX, firstNoiseZ, noiseSizeXZ, cellWidth, cellHeight;
  private final int firstCellX, firstCellZ;
  final List<NoiseInterpolator> interpolators = new ArrayList<>();
  private final Map<DensityFunction, DensityFunction> wrapped = new HashMap<>();
  private final Aquifer aquifer;
  private final DensityFunction preliminarySurfaceLevel;
  private final BlockStateFiller blockStateRule;
  private final Blender blender;
  private final BeardifierOrMarker beardifier;
  boolean interpolating;
  private int cellStartBlockX, cellStartBlockZ;
  int cellStartBlockY, inCellX, inCellY, inCellZ;
  long interpolationCounter;

  public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState, BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
      Aquifer.FluidPicker fluidPicker, Blender blender) {
    NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
    return new NoiseChunk(16 / noise.getCellWidth(), randomState, chunk.getPos().getMinBlockX(), chunk.getPos().getMinBlockZ(), noise, beardifier, settings, fluidPicker, blender);
  }
  public NoiseChunk(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ, NoiseSettings noiseSettings, BeardifierOrMarker beardifier,
      NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender) {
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
    aquifer = Aquifer.create(fluidPicker);
    DensityFunction density = DensityFunctions.add(router.finalDensity(), BeardifierMarker.INSTANCE).mapAll(this::wrap);
    BlockStateFiller fill = context -> aquifer.computeSubstance(context, density.compute(context));
    blockStateRule = new MaterialRuleList(settings.oreVeinsEnabled() ? new BlockStateFiller[] {fill,
        OreVeinifier.create(router.veinToggle(), router.veinRidged(), router.veinGap(), randomState.oreRandom())} : new BlockStateFiller[] {fill});
  }
  public int blockX() { return cellStartBlockX + inCellX; }
  public int blockY() { return cellStartBlockY + inCellY; }
  public int blockZ() { return cellStartBlockZ + inCellZ; }
  public Blender getBlender() { return blender; }
  public Aquifer aquifer() { return aquifer; }
  public int cellWidth() { return cellWidth; }
  public int cellHeight() { return cellHeight; }
  public int preliminarySurfaceLevel(int blockX, int blockZ) {
    return Mth.floor(preliminarySurfaceLevel.compute(new SinglePointContext(blockX & ~3, 0, blockZ & ~3)));
  }
  /**
   * Reads the index as a vertical cell row, as Minecraft's separate slice-filling context provider
   * does; Minecraft's own NoiseChunk.forIndex walks the blocks of one cell instead, and its
   * fillAllDirectly fills a whole cell, not a column.
   */
  public FunctionContext forIndex(int index) {
    cellStartBlockY = (index + cellNoiseMinY) * cellHeight;
    interpolationCounter++;
    inCellY = 0;
    return this;
  }
  public void fillAllDirectly(double[] values, DensityFunction function) { for (int i = 0; i < values.length; i++) values[i] = function.compute(forIndex(i)); }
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
      for (NoiseInterpolator i : interpolators) i.function.fillArray((first ? i.slice0 : i.slice1)[zi], this);
    }
  }
  public void advanceCellX(int cellX) {
    fillSlice(false, firstCellX + cellX + 1);
    cellStartBlockX = (firstCellX + cellX) * cellWidth;
  }
  /**
   * Minecraft also fills its per-cell caches for the selected cell here; this stub keeps no such
   * caches.
   */
  public void selectCellYZ(int cellY, int cellZ) {
    for (NoiseInterpolator i : interpolators) i.selectCellYZ(cellY, cellZ);
    cellStartBlockY = (cellY + cellNoiseMinY) * cellHeight;
    cellStartBlockZ = (firstCellZ + cellZ) * cellWidth;
  }
  public void updateForY(int blockY, double t) {
    inCellY = blockY - cellStartBlockY;
    for (NoiseInterpolator i : interpolators) i.updateForY(t);
  }
  public void updateForX(int blockX, double t) {
    inCellX = blockX - cellStartBlockX;
    for (NoiseInterpolator i : interpolators) i.updateForX(t);
  }
  public void updateForZ(int blockZ, double t) {
    inCellZ = blockZ - cellStartBlockZ;
    interpolationCounter++;
    for (NoiseInterpolator i : interpolators) i.value = Mth.lerp(t, i.valueZ0, i.valueZ1);
  }
  public void swapSlices() {
    for (NoiseInterpolator i : interpolators) {
      double[][] t = i.slice0;
      i.slice0 = i.slice1;
      i.slice1 = t;
    }
  }
  public void stopInterpolation() {
    if (!interpolating) throw new IllegalStateException("Staring interpolation twice");
    interpolating = false;
  }
  public BlockState getInterpolatedState() { return blockStateRule.calculate(this); }
  // Public here for the fused path (Minecraft: protected, called through an invoker).
  public DensityFunction wrap(DensityFunction function) { return wrapped.computeIfAbsent(function, this::wrapNew); }
  /**
   * Minecraft also maps the cache-all-in-cell marker and, with a non-empty blender, the blend
   * alpha and blend offset markers here; this stub handles only the cases shown.
   */
  private DensityFunction wrapNew(DensityFunction function) {
    if (function instanceof Marker marker) {
      return switch (marker.type()) {
        case Interpolated -> new NoiseInterpolator(marker.wrapped());
        case FlatCache -> new FlatCache(marker.wrapped());
        case Cache2D -> new Cache2D(marker.wrapped());
        case CacheOnce -> new CacheOnce(marker.wrapped());
      };
    }
    if (function == BeardifierMarker.INSTANCE) return beardifier;
    return function instanceof HolderHolder holder ? holder.function().value() : function;
  }
  public interface BlockStateFiller {
    BlockState calculate(FunctionContext context);
  }
  abstract static class Wrapper implements MarkerOrMarked {
    final DensityFunction function;
    private final Marker.Type type;
    Wrapper(DensityFunction function, Marker.Type type) {
      this.function = function;
      this.type = type;
    }
    public DensityFunction wrapped() { return function; }
    public Marker.Type type() { return type; }
    public void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }
  }
  public class NoiseInterpolator extends Wrapper {
    double[][] slice0 = new double[cellCountXZ + 1][cellCountY + 1], slice1 = new double[cellCountXZ + 1][cellCountY + 1];
    private double noise000, noise001, noise100, noise101, noise010, noise011, noise110, noise111, valueXZ00, valueXZ10, valueXZ01, valueXZ11, valueZ0, valueZ1, value;
    NoiseInterpolator(DensityFunction noiseFiller) {
      super(noiseFiller, Marker.Type.Interpolated);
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
    /**
     * Minecraft also returns a trilinear blend of the eight corners while its cell caches are
     * being filled; this stub has no such phase and returns only the last updated value.
     */
    public double compute(FunctionContext context) {
      if (context != NoiseChunk.this) return function.compute(context);
      if (!interpolating) throw new IllegalStateException("Trying to sample interpolator outside the interpolation loop");
      return value;
    }
  }
  class FlatCache extends Wrapper {
    final double[][] values = new double[noiseSizeXZ + 1][noiseSizeXZ + 1];
    FlatCache(DensityFunction noiseFiller) {
      super(noiseFiller, Marker.Type.FlatCache);
      for (int i = 0; i <= noiseSizeXZ; i++)
        for (int j = 0; j <= noiseSizeXZ; j++) values[i][j] = noiseFiller.compute(new SinglePointContext(QuartPos.toBlock(firstNoiseX + i), 0, QuartPos.toBlock(firstNoiseZ + j)));
    }
    public double compute(FunctionContext context) {
      int i = QuartPos.fromBlock(context.blockX()) - firstNoiseX, j = QuartPos.fromBlock(context.blockZ()) - firstNoiseZ;
      return i >= 0 && j >= 0 && i < values.length && j < values.length ? values[i][j] : function.compute(context);
    }
  }
  static class Cache2D extends Wrapper {
    private long lastPos2D = ChunkPos.INVALID_CHUNK_POS;
    private double lastValue;
    Cache2D(DensityFunction function) { super(function, Marker.Type.Cache2D); }
    public double compute(FunctionContext context) {
      long pos = ChunkPos.asLong(context.blockX(), context.blockZ());
      if (lastPos2D != pos) {
        lastPos2D = pos;
        lastValue = function.compute(context);
      }
      return lastValue;
    }
  }
  class CacheOnce extends Wrapper {
    private long lastCounter = -1L;
    private double lastValue;
    CacheOnce(DensityFunction function) { super(function, Marker.Type.CacheOnce); }
    /**
     * Minecraft's CacheOnce also keeps the last filled array, serves values from it by array index
     * and overrides fillArray; here fillArray falls back to Wrapper's per-index computation.
     */
    public double compute(FunctionContext context) {
      if (context != NoiseChunk.this) return function.compute(context);
      if (lastCounter != interpolationCounter) {
        lastCounter = interpolationCounter;
        lastValue = function.compute(context);
      }
      return lastValue;
    }
  }
}
