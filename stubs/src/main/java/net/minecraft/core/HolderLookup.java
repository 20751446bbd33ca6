// Stand-in for Minecraft 1.21.10's HolderLookup: only the Provider type values are read with.
package net.minecraft.core;
public interface HolderLookup<T> {
  interface Provider {
  }
}
