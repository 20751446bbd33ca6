// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.synth.BlendedNoise: three octave sets
// blended, within [-1.6, 1.6].
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;

public class BlendedNoise implements DensityFunction.SimpleFunction {
    private static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("old_blended_noise");
    private final NormalNoise minLimitNoise;
    private final NormalNoise maxLimitNoise;
    private final NormalNoise mainNoise;
    private final double xzScale;
    private final double yScale;

    private BlendedNoise(Random random, double xzScale, double yScale) {
        minLimitNoise = NormalNoise.create(random, -3, 1.0D, 1.0D, 1.0D);
        maxLimitNoise = NormalNoise.create(random, -3, 1.0D, 1.0D, 1.0D);
        mainNoise = NormalNoise.create(random, -2, 1.0D, 1.0D);
        this.xzScale = xzScale;
        this.yScale = yScale;
    }

    public static BlendedNoise createUnseeded(double xzScale, double yScale) {
        return new BlendedNoise(new Random(0L), xzScale, yScale);
    }

    public BlendedNoise withNewRandom(Random random) { return new BlendedNoise(random, xzScale, yScale); }
    public double compute(FunctionContext context) {
        double x = context.blockX() * xzScale;
        double y = context.blockY() * yScale;
        double z = context.blockZ() * xzScale;
        double t = Mth.clamp(mainNoise.getValue(x, y, z) * 5.0D + 0.5D, 0.0D, 1.0D);
        return Mth.clamp(Mth.lerp(t, minLimitNoise.getValue(x, y, z), maxLimitNoise.getValue(x, y, z)) * 1.5D, -1.6D, 1.6D);
    }
    public double minValue() { return -maxValue(); }
    public double maxValue() { return 1.6D; }
    public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
}
