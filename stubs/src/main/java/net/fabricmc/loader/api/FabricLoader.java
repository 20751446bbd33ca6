// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only what the mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.impl.launch.knot.KnotServer;

public interface FabricLoader {
  static FabricLoader getInstance() { return KnotServer.instance(); }
  Path getConfigDir();
  boolean isModLoaded(String id);
  <T> List<T> getEntrypoints(String key, Class<T> type);
}
