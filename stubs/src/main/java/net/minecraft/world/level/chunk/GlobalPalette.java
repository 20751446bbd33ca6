// Stand-in for Minecraft 1.21.10's GlobalPalette.
package net.minecraft.world.level.chunk;
import net.minecraft.core.*;
public class GlobalPalette<T> implements Palette<T> {
  private final IdMapper<T> registry;
  public GlobalPalette(IdMapper<T> registry) { this.registry = registry; }
  public int idFor(T state, PaletteResize<T> resize) { int id = registry.getId(state); return id == -1 ? 0 : id; }
  public T valueFor(int id) {
    T value = registry.byId(id);
    // An unknown id throws IllegalStateException here, where Minecraft throws its
    // MissingPaletteEntryException.
    if (value == null) throw new IllegalStateException("Missing Palette entry for id " + id + ".");
    return value;
  }
  public Palette<T> copy() { return this; }
}
