// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer.
package net.fabricmc.api;

public interface ModInitializer {
  void onInitialize();
}
