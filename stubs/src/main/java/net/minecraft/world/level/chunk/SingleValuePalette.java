// Stand-in for Minecraft 1.21.10's SingleValuePalette.
package net.minecraft.world.level.chunk;
public class SingleValuePalette<T> implements Palette<T> {
  private T value;
  public SingleValuePalette(T value) { this.value = value; }
  public int idFor(T state, PaletteResize<T> resize) {
    if (value == null || value == state) { value = state; return 0; }
    return resize.onResize(1, state);
  }
  /**
   * With no value set, id 0 gives null here, where Minecraft throws.
   */
  public T valueFor(int id) { if (id != 0) throw new IllegalStateException("Missing Palette entry for id " + id + "."); return value; }
  public Palette<T> copy() { return new SingleValuePalette<>(value); }
}
