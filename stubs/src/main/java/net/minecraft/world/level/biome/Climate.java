// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.Climate: three parameters.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
  public record TargetPoint(long temperature, long humidity, long continentalness) {}
  public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness) {
    public TargetPoint sample(int quartX, int quartY, int quartZ) {
      DensityFunction.SinglePointContext c = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
      return new TargetPoint(quantizeCoord((float) temperature.compute(c)), quantizeCoord((float) humidity.compute(c)), quantizeCoord((float) continentalness.compute(c)));
    }
  }
  public static long quantizeCoord(float coord) { return (long) (coord * 10000.0F); }
}
