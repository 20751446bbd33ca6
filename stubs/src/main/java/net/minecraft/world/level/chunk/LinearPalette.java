// Stand-in for Minecraft 1.21.10's LinearPalette.
package net.minecraft.world.level.chunk;
import java.util.*;
public class LinearPalette<T> implements Palette<T> {
  private final Object[] values;
  private final int bits;
  private int size;
  public LinearPalette(int bits, List<T> values) {
    this.values = new Object[1 << bits];
    this.bits = bits;
    for (T value : values) this.values[size++] = value;
  }
  public int idFor(T state, PaletteResize<T> resize) {
    for (int i = 0; i < size; i++) { if (values[i] == state) return i; }
    if (size < values.length) { values[size] = state; return size++; }
    return resize.onResize(bits + 1, state);
  }
  @SuppressWarnings("unchecked")
  public T valueFor(int id) {
    // An id outside the filled range throws IllegalStateException here, where Minecraft throws
    // MissingPaletteEntryException.
    if (id < 0 || id >= size) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    return (T) values[id];
  }
  @SuppressWarnings("unchecked")
  public Palette<T> copy() { return new LinearPalette<>(bits, (List<T>) java.util.Arrays.asList(values).subList(0, size)); }
}
