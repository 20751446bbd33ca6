// Stand-in for Minecraft 1.21.10's RegistryAccess.
package net.minecraft.core;
public interface RegistryAccess extends HolderLookup.Provider {
  RegistryAccess.Frozen EMPTY = new Frozen() {
  };
  interface Frozen extends RegistryAccess {
  }
}
