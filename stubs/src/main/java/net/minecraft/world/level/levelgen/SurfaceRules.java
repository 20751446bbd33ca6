// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.SurfaceRules.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;
import java.util.List;
import java.util.function.*;
import net.minecraft.core.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SurfaceRules {
  public static final ConditionSource ON_FLOOR = stoneDepthCheck(0, false), UNDER_FLOOR = stoneDepthCheck(0, true);
  public static ConditionSource stoneDepthCheck(int offset, boolean addSurfaceDepth) { return new StoneDepthCheck(offset, addSurfaceDepth); }
  public static ConditionSource waterBlockCheck(int offset, int surfaceDepthMultiplier) { return new WaterConditionSource(offset, surfaceDepthMultiplier); }
  @SafeVarargs
  public static ConditionSource isBiome(ResourceKey<Biome>... biomes) { return new BiomeConditionSource(List.of(biomes)); }
  /**
   * Takes plain Y values where Minecraft takes vertical anchors resolved against the world's
   * height.
   */
  public static ConditionSource verticalGradient(String randomName, int trueAtAndBelow, int falseAtAndAbove) {
    return new VerticalGradientConditionSource(randomName, trueAtAndBelow, falseAtAndAbove);
  }
  public static ConditionSource abovePreliminarySurface() { return AbovePreliminarySurface.INSTANCE; }
  public static RuleSource ifTrue(ConditionSource ifTrue, RuleSource thenRun) { return new TestRuleSource(ifTrue, thenRun); }
  public static RuleSource sequence(RuleSource... rules) { return new SequenceRuleSource(List.of(rules)); }
  public static RuleSource state(BlockState state) { return new BlockRuleSource(state); }
  public interface ConditionSource extends Function<Context, Condition> {}
  public interface RuleSource extends Function<Context, SurfaceRule> {}
  interface Condition {
    boolean test();
  }
  public interface SurfaceRule {
    BlockState tryApply(int x, int y, int z);
  }
  protected static final class Context {
    final SurfaceSystem system;
    final RandomState randomState;
    final ChunkAccess chunk;
    final NoiseChunk noiseChunk;
    final Function<BlockPos, Holder<Biome>> biomeGetter;
    private long lastPreliminarySurfaceCellOrigin = Long.MAX_VALUE, lastMinSurfaceLevelUpdate = Long.MIN_VALUE;
    private final int[] preliminarySurfaceCache = new int[4];
    private int minSurfaceLevel;
    long lastUpdateXZ = Long.MIN_VALUE + 1, lastUpdateY = Long.MIN_VALUE + 1;
    int blockX, blockZ, surfaceDepth, blockY, waterHeight, stoneDepthBelow, stoneDepthAbove;
    final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    Supplier<Holder<Biome>> biome;
    final Condition abovePreliminarySurface = new AbovePreliminarySurfaceCondition(this);

    Context(SurfaceSystem system, RandomState randomState, ChunkAccess chunk, NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeGetter) {
      this.system = system;
      this.randomState = randomState;
      this.chunk = chunk;
      this.noiseChunk = noiseChunk;
      this.biomeGetter = biomeGetter;
    }
    protected void updateXZ(int x, int z) {
      lastUpdateXZ++;
      lastUpdateY++;
      blockX = x;
      blockZ = z;
      surfaceDepth = system.getSurfaceDepth(x, z);
    }
    protected void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
      lastUpdateY++;
      biome = Suppliers.memoize(() -> biomeGetter.apply(pos.set(x, y, z)));
      blockY = y;
      this.waterHeight = waterHeight;
      this.stoneDepthBelow = stoneDepthBelow;
      this.stoneDepthAbove = stoneDepthAbove;
    }
    protected int getMinSurfaceLevel() {
      if (lastMinSurfaceLevelUpdate != lastUpdateXZ) {
        lastMinSurfaceLevelUpdate = lastUpdateXZ;
        int cx = blockX >> 4, cz = blockZ >> 4;
        int[] c = preliminarySurfaceCache;
        if (lastPreliminarySurfaceCellOrigin != ChunkPos.asLong(cx, cz)) {
          lastPreliminarySurfaceCellOrigin = ChunkPos.asLong(cx, cz);
          for (int i = 0; i < 4; i++) c[i] = noiseChunk.preliminarySurfaceLevel(cx + (i & 1) << 4, cz + (i >> 1) << 4);
        }
        minSurfaceLevel = Mth.floor(Mth.lerp2((blockX & 15) / 16.0F, (blockZ & 15) / 16.0F, c[0], c[1], c[2], c[3])) + surfaceDepth - 8;
      }
      return minSurfaceLevel;
    }
  }
  abstract static class LazyYCondition implements Condition {
    protected final Context context;
    private long lastUpdate = Long.MIN_VALUE;
    private boolean result;
    protected LazyYCondition(Context context) { this.context = context; }
    public boolean test() {
      if (context.lastUpdateY != lastUpdate) {
        lastUpdate = context.lastUpdateY;
        result = compute();
      }
      return result;
    }
    protected abstract boolean compute();
  }
  /**
   * Reads only stoneDepthAbove with no secondary depth, as Minecraft's floor checks do with a zero
   * secondary range; Minecraft's version also takes a secondary depth range and a floor or ceiling
   * choice, reading stoneDepthBelow for ceilings.
   */
  record StoneDepthCheck(int offset, boolean addSurfaceDepth) implements ConditionSource {
    public Condition apply(Context context) {
      return new LazyYCondition(context) {
        protected boolean compute() { return context.stoneDepthAbove <= 1 + offset + (addSurfaceDepth ? context.surfaceDepth : 0); }
      };
    }
  }
  /**
   * Lacks Minecraft's addStoneDepth flag and acts as Minecraft does when that flag is false; with
   * the flag set, Minecraft adds stoneDepthAbove to blockY before comparing.
   */
  record WaterConditionSource(int offset, int surfaceDepthMultiplier) implements ConditionSource {
    public Condition apply(Context context) {
      return new LazyYCondition(context) {
        protected boolean compute() {
          return context.waterHeight == Integer.MIN_VALUE || context.blockY >= context.waterHeight + offset + context.surfaceDepth * surfaceDepthMultiplier;
        }
      };
    }
  }
  record BiomeConditionSource(List<ResourceKey<Biome>> biomes) implements ConditionSource {
    public Condition apply(Context context) {
      class BiomeCondition extends LazyYCondition {
        BiomeCondition(Context c) { super(c); }
        protected boolean compute() { return context.biome.get().unwrapKey().filter(biomes::contains).isPresent(); }
      }
      return new BiomeCondition(context);
    }
  }
  record VerticalGradientConditionSource(String randomName, int trueAtAndBelow, int falseAtAndAbove) implements ConditionSource {
    public Condition apply(Context context) {
      long random = context.randomState.getOrCreateRandomFactory(randomName);
      class VerticalGradientCondition extends LazyYCondition {
        VerticalGradientCondition(Context c) { super(c); }
        protected boolean compute() {
          int y = context.blockY;
          return y <= trueAtAndBelow || RandomState.at(random, context.blockX, y, context.blockZ) < Mth.clampedMap(y, trueAtAndBelow, falseAtAndAbove, 1.0, 0.0);
        }
      }
      return new VerticalGradientCondition(context);
    }
  }
  enum AbovePreliminarySurface implements ConditionSource {
    INSTANCE;
    public Condition apply(Context context) { return context.abovePreliminarySurface; }
  }
  static final class AbovePreliminarySurfaceCondition extends LazyYCondition {
    AbovePreliminarySurfaceCondition(Context context) { super(context); }
    protected boolean compute() { return context.blockY >= context.getMinSurfaceLevel(); }
  }
  record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
    public SurfaceRule apply(Context context) { return new TestRule(ifTrue.apply(context), thenRun.apply(context)); }
  }
  record TestRule(Condition condition, SurfaceRule followup) implements SurfaceRule {
    public BlockState tryApply(int x, int y, int z) { return condition.test() ? followup.tryApply(x, y, z) : null; }
  }
  record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
    public SurfaceRule apply(Context context) { return new SequenceRule(sequence.stream().map(rule -> rule.apply(context)).toList()); }
  }
  record SequenceRule(List<SurfaceRule> rules) implements SurfaceRule {
    public BlockState tryApply(int x, int y, int z) {
      for (SurfaceRule rule : rules) {
        BlockState state = rule.tryApply(x, y, z);
        if (state != null) return state;
      }
      return null;
    }
  }
  record BlockRuleSource(BlockState resultState) implements RuleSource {
    public SurfaceRule apply(Context context) { return new StateRule(resultState); }
  }
  record StateRule(BlockState state) implements SurfaceRule {
    public BlockState tryApply(int x, int y, int z) { return state; }
  }
}
