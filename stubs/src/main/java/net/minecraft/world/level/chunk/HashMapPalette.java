// Stand-in for Minecraft 1.21.10's HashMapPalette.
package net.minecraft.world.level.chunk;
import java.util.*;
public class HashMapPalette<T> implements Palette<T> {
  private final IdentityHashMap<T, Integer> ids = new IdentityHashMap<>();
  private final List<T> values = new ArrayList<>();
  private final int bits;
  public HashMapPalette(int bits, List<T> values) { this.bits = bits; for (T value : values) idFor(value, null); }
  public int idFor(T state, PaletteResize<T> resize) {
    Integer id = ids.get(state);
    if (id != null) return id;
    if (values.size() >= 1 << bits) return resize.onResize(bits + 1, state);
    ids.put(state, values.size());
    values.add(state);
    return values.size() - 1;
  }
  public T valueFor(int id) {
    // An id outside the list throws IllegalStateException here, where Minecraft throws
    // MissingPaletteEntryException.
    if (id < 0 || id >= values.size()) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    return values.get(id);
  }
  public Palette<T> copy() { return new HashMapPalette<>(bits, values); }
}
