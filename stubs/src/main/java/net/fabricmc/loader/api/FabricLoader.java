// Stand-in for Fabric Loader's FabricLoader.
package net.fabricmc.loader.api;
import java.nio.file.*;
import java.util.*;
import net.fabricmc.loader.impl.launch.knot.*;
/**
 * Declares far fewer methods than Fabric Loader's interface.
 */
public interface FabricLoader {
  static FabricLoader getInstance() { return KnotServer.instance(); }
  Path getConfigDir();
  boolean isModLoaded(String id);
  <T> List<T> getEntrypoints(String key, Class<T> type);
}
