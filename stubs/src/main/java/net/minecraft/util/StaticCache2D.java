// Stand-in for Minecraft 1.21.10's StaticCache2D: a square of values around a centre.
package net.minecraft.util;
public class StaticCache2D<T> {
  private final int minX, minZ, sizeX, sizeZ;
  private final Object[] cache;
  public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
    return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, 2 * range + 1, initializer);
  }
  private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Initializer<T> initializer) {
    this.minX = minX;
    this.minZ = minZ;
    this.sizeX = sizeX;
    this.sizeZ = sizeZ;
    cache = new Object[sizeX * sizeZ];
    for (int i = 0; i < cache.length; i++) cache[i] = initializer.get(minX + i % sizeX, minZ + i / sizeX);
  }
  @SuppressWarnings("unchecked")
  public T get(int x, int z) {
    if (!contains(x, z)) throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ")");
    return (T) cache[(z - minZ) * sizeX + x - minX];
  }
  public boolean contains(int x, int z) { return x >= minX && x < minX + sizeX && z >= minZ && z < minZ + sizeZ; }
  public interface Initializer<T> { T get(int x, int z); }
}
