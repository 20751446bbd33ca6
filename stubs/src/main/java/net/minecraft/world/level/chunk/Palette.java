// Stand-in for Minecraft 1.21.10's Palette: ids of a container's values.
package net.minecraft.world.level.chunk;
public interface Palette<T> {
  int idFor(T value, PaletteResize<T> resize);
  T valueFor(int id);
  Palette<T> copy();
}
