// Stand-in for Minecraft 1.21.10's DataLayerStorageMap.
package net.minecraft.world.level.lighting;
import java.util.concurrent.*;
import net.minecraft.world.level.chunk.*;
/**
 * A plain concurrent map; Minecraft's version is generic, abstract and cached.
 */
public class DataLayerStorageMap {
  private final ConcurrentHashMap<Long, DataLayer> map = new ConcurrentHashMap<>();
  public DataLayer getLayer(long sectionPos) { return map.get(sectionPos); }
  public void setLayer(long sectionPos, DataLayer layer) { map.put(sectionPos, layer); }
  public DataLayer removeLayer(long sectionPos) { return map.remove(sectionPos); }
}
