// Stand-in for Minecraft 1.21.10's PaletteResize.
package net.minecraft.world.level.chunk;
public interface PaletteResize<T> { int onResize(int bits, T added); }
