// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.synth.ImprovedNoise.
package net.minecraft.world.level.levelgen.synth;

import java.util.Random;
import net.minecraft.util.Mth;

public final class ImprovedNoise {
    private final int[] p = new int[512];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(Random random) {
        xo = random.nextDouble() * 256.0D;
        yo = random.nextDouble() * 256.0D;
        zo = random.nextDouble() * 256.0D;
        for (int i = 0; i < 256; i++) {
            p[i] = i;
        }
        for (int i = 0; i < 256; i++) {
            int j = i + random.nextInt(256 - i);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        System.arraycopy(p, 0, p, 256, 256);
    }

    public double noise(double x, double y, double z) {
        x += xo;
        y += yo;
        z += zo;
        int X = Mth.floor(x);
        int Y = Mth.floor(y);
        int Z = Mth.floor(z);
        x -= X;
        y -= Y;
        z -= Z;
        X &= 255;
        Y &= 255;
        Z &= 255;
        double u = Mth.smoothstep(x);
        double v = Mth.smoothstep(y);
        double w = Mth.smoothstep(z);
        int a = p[X] + Y;
        int aa = p[a] + Z;
        int ab = p[a + 1] + Z;
        int b = p[X + 1] + Y;
        int ba = p[b] + Z;
        int bb = p[b + 1] + Z;
        return Mth.lerp3(u, v, w,
                grad(p[aa], x, y, z), grad(p[ba], x - 1, y, z), grad(p[ab], x, y - 1, z), grad(p[bb], x - 1, y - 1, z),
                grad(p[aa + 1], x, y, z - 1), grad(p[ba + 1], x - 1, y, z - 1), grad(p[ab + 1], x, y - 1, z - 1),
                grad(p[bb + 1], x - 1, y - 1, z - 1));
    }

    private static double grad(int hash, double x, double y, double z) {
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }
}
