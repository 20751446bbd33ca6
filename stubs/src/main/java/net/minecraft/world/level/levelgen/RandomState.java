// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.RandomState.
package net.minecraft.world.level.levelgen;

import java.util.*;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.*;

public final class RandomState {
  private final long seed;
  private final NoiseRouter router;
  private final Climate.Sampler sampler;
  private final SurfaceSystem surfaceSystem;

  private RandomState(NoiseGeneratorSettings settings, long seed) {
    this.seed = seed;
    Map<String, NormalNoise> noises = new HashMap<>();
    router = settings.noiseRouter().mapAll(new DensityFunction.Visitor() {
      public DensityFunction apply(DensityFunction f) { return f instanceof BlendedNoise blended ? blended.withNewRandom(random("terrain")) : f; }
      public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
        // Every noise gets the same octave settings here; Minecraft reads each noise's parameters
        // from its registry.
        return new DensityFunction.NoiseHolder(noise.noiseData(), noises.computeIfAbsent(noise.noiseData(), name -> NormalNoise.create(random(name), 0, 1.0, 1.0, 1.0)));
      }
    });
    sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents());
    surfaceSystem = new SurfaceSystem(this, settings.defaultBlock());
  }
  public static RandomState create(NoiseGeneratorSettings settings, long seed) { return new RandomState(settings, seed); }
  private Random random(String name) { return new Random(seed ^ name.hashCode() * 0x9E3779B97F4A7C15L); }
  public NoiseRouter router() { return router; }
  public Climate.Sampler sampler() { return sampler; }
  public SurfaceSystem surfaceSystem() { return surfaceSystem; }
  public long oreRandom() { return seed ^ 0x0BE5L; }
  /**
   * Minecraft returns a PositionalRandomFactory here; this stub returns a bare seed for at.
   */
  public long getOrCreateRandomFactory(String name) { return seed ^ name.hashCode() * 0xC2B2AE3D27D4EB4FL; }
  public static float at(long seed, int x, int y, int z) {
    long h = (Mth.getSeed(x, y, z) ^ seed) * 0x9E3779B97F4A7C15L;
    h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
    return ((h ^ h >>> 29) >>> 40) / (float) (1L << 24);
  }
}
