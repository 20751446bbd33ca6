// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.biome.Climate.
package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class Climate {
    private Climate() {
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
                          DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext c = new DensityFunction.SinglePointContext(
                    QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ));
            return new TargetPoint(q(temperature, c), q(humidity, c), q(continentalness, c), q(erosion, c), q(depth, c),
                    q(weirdness, c));
        }

        private static long q(DensityFunction f, DensityFunction.SinglePointContext c) {
            return (long) ((float) f.compute(c) * 10000.0F);
        }
    }
}
