// Stand-in for Minecraft 1.21.10's net.minecraft.util.Mth.
package net.minecraft.util;

public final class Mth {
  public static int floor(double d) { return (int) Math.floor(d); }
  public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
  public static double lerp(double t, double a, double b) { return a + t * (b - a); }
  public static double inverseLerp(double v, double from, double to) { return (v - from) / (to - from); }
  public static double smoothstep(double t) { return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }
  public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
  public static double length(double x, double y, double z) { return Math.sqrt(lengthSquared(x, y, z)); }
  public static double lerp2(double tx, double ty, double v00, double v10, double v01, double v11) { return lerp(ty, lerp(tx, v00, v10), lerp(tx, v01, v11)); }
  public static double lerp3(double tx, double ty, double tz, double v000, double v100, double v010, double v110, double v001, double v101, double v011, double v111) {
    return lerp(tz, lerp2(tx, ty, v000, v100, v010, v110), lerp2(tx, ty, v001, v101, v011, v111));
  }
  public static double clampedMap(double v, double fromA, double fromB, double toA, double toB) { return lerp(clamp(inverseLerp(v, fromA, fromB), 0.0, 1.0), toA, toB); }
  public static long getSeed(int x, int y, int z) {
    long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
    return (l * l * 42317861L + l * 11L) >> 16;
  }
}
