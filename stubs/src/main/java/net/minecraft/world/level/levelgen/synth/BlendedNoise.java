// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.synth.BlendedNoise.
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;
import net.minecraft.util.*;
import net.minecraft.world.level.levelgen.DensityFunction;

public class BlendedNoise implements DensityFunction.SimpleFunction {
  private static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("old_blended_noise");
  private final NormalNoise minLimitNoise, maxLimitNoise, mainNoise;
  private final double xzScale, yScale;

  private BlendedNoise(Random random, double xzScale, double yScale) {
    minLimitNoise = NormalNoise.create(random, -3, 1.0, 1.0, 1.0);
    maxLimitNoise = NormalNoise.create(random, -3, 1.0, 1.0, 1.0);
    mainNoise = NormalNoise.create(random, -2, 1.0, 1.0);
    this.xzScale = xzScale;
    this.yScale = yScale;
  }
  public static BlendedNoise createUnseeded(double xzScale, double yScale) { return new BlendedNoise(new Random(0L), xzScale, yScale); }
  public BlendedNoise withNewRandom(Random random) { return new BlendedNoise(random, xzScale, yScale); }
  /**
   * Mixes two three-octave noises by a third and clamps the result to ±1.6; Minecraft's version
   * uses PerlinNoise stacks with many more octaves, and its createUnseeded also takes xz and y
   * factors and a smear multiplier.
   */
  public double compute(FunctionContext context) {
    double x = context.blockX() * xzScale, y = context.blockY() * yScale, z = context.blockZ() * xzScale;
    double t = Mth.clamp(mainNoise.getValue(x, y, z) * 5.0 + 0.5, 0.0, 1.0);
    return Mth.clamp(Mth.lerp(t, minLimitNoise.getValue(x, y, z), maxLimitNoise.getValue(x, y, z)) * 1.5, -1.6, 1.6);
  }
  public double minValue() { return -1.6; }
  public double maxValue() { return 1.6; }
  public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
}
