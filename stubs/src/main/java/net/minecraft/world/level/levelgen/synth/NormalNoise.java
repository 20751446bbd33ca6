// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.synth.NormalNoise.
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;

public final class NormalNoise {
  private final ImprovedNoise[] octaves;
  private final double[] amplitudes;
  private final double lowestFreq;
  private double valueFactor;

  private NormalNoise(Random random, int firstOctave, double[] amplitudes) {
    this.amplitudes = amplitudes;
    octaves = new ImprovedNoise[amplitudes.length];
    for (int i = 0; i < octaves.length; i++) {
      octaves[i] = new ImprovedNoise(random);
      valueFactor += amplitudes[i] / (1 << i);
    }
    lowestFreq = Math.pow(2.0, firstOctave);
    valueFactor = 1.0 / valueFactor;
  }
  public static NormalNoise create(Random random, int firstOctave, double... amplitudes) { return new NormalNoise(random, firstOctave, amplitudes); }
  /**
   * There is one octave stack here; Minecraft's version sums two PerlinNoise stacks, one on scaled
   * input, and computes maxValue instead of fixing it.
   */
  public double getValue(double x, double y, double z) {
    double value = 0.0, freq = lowestFreq;
    for (int i = 0; i < octaves.length; i++, freq *= 2.0) value += amplitudes[i] / (1 << i) * octaves[i].noise(x * freq, y * freq, z * freq);
    return value * valueFactor;
  }
  public double maxValue() { return 1.04; }
}
