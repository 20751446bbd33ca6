// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.PaletteResize.
package net.minecraft.world.level.chunk;
public interface PaletteResize<T> { int onResize(int bits, T added); }
