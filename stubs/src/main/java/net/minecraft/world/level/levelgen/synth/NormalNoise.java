// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.synth.NormalNoise: octaves of improved
// noise scaled to about [-1, 1].
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;

public final class NormalNoise {
    private final ImprovedNoise[] octaves;
    private final double[] amplitudes;
    private final double lowestFreq;
    private final double valueFactor;

    private NormalNoise(Random random, int firstOctave, double[] amplitudes) {
        this.amplitudes = amplitudes;
        octaves = new ImprovedNoise[amplitudes.length];
        double sum = 0.0D;
        for (int i = 0; i < octaves.length; i++) {
            octaves[i] = new ImprovedNoise(random);
            sum += amplitudes[i] / (1 << i);
        }
        lowestFreq = Math.pow(2.0D, firstOctave);
        valueFactor = 1.0D / sum;
    }

    public static NormalNoise create(Random random, int firstOctave, double... amplitudes) {
        return new NormalNoise(random, firstOctave, amplitudes);
    }

    public double getValue(double x, double y, double z) {
        double value = 0.0D;
        double freq = lowestFreq;
        double amp = 1.0D;
        for (int i = 0; i < octaves.length; i++) {
            value += amplitudes[i] * amp * octaves[i].noise(x * freq, y * freq, z * freq);
            freq *= 2.0D;
            amp /= 2.0D;
        }
        return value * valueFactor;
    }

    public double maxValue() { return 1.04D; }
}
