// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.synth.ImprovedNoise.
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;
import net.minecraft.util.Mth;

public final class ImprovedNoise {
  private final int[] p = new int[512];
  public final double xo, yo, zo;

  public ImprovedNoise(Random random) {
    xo = random.nextDouble() * 256.0;
    yo = random.nextDouble() * 256.0;
    zo = random.nextDouble() * 256.0;
    for (int i = 0; i < 256; i++) p[i] = i;
    for (int i = 0; i < 256; i++) {
      int j = i + random.nextInt(256 - i), t = p[i];
      p[i] = p[j];
      p[j] = t;
    }
    System.arraycopy(p, 0, p, 256, 256);
  }
  /**
   * Only the plain form is here; Minecraft's version also has an overload taking y scale and y max
   * that snaps the y fraction, and it takes a RandomSource rather than Random.
   */
  public double noise(double x, double y, double z) {
    x += xo;
    y += yo;
    z += zo;
    int X = Mth.floor(x), Y = Mth.floor(y), Z = Mth.floor(z);
    x -= X;
    y -= Y;
    z -= Z;
    int a = p[X & 255] + (Y & 255), aa = p[a] + (Z & 255), ab = p[a + 1] + (Z & 255), b = p[(X & 255) + 1] + (Y & 255), ba = p[b] + (Z & 255), bb = p[b + 1] + (Z & 255);
    return Mth.lerp3(Mth.smoothstep(x), Mth.smoothstep(y), Mth.smoothstep(z), grad(p[aa], x, y, z), grad(p[ba], x - 1, y, z), grad(p[ab], x, y - 1, z),
        grad(p[bb], x - 1, y - 1, z), grad(p[aa + 1], x, y, z - 1), grad(p[ba + 1], x - 1, y, z - 1), grad(p[ab + 1], x, y - 1, z - 1), grad(p[bb + 1], x - 1, y - 1, z - 1));
  }
  private static double grad(int hash, double x, double y, double z) {
    int h = hash & 15;
    double u = h < 8 ? x : y, v = h < 4 ? y : h == 12 || h == 14 ? x : z;
    return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
  }
}
