// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.DataLayerStorageMap: light
// sections by packed section position, safe to share between threads.
package net.minecraft.world.level.lighting;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.DataLayer;

public class DataLayerStorageMap {
  private final ConcurrentHashMap<Long, DataLayer> map = new ConcurrentHashMap<>();

  public DataLayer getLayer(long sectionPos) {
    return map.get(sectionPos);
  }

  public void setLayer(long sectionPos, DataLayer layer) {
    map.put(sectionPos, layer);
  }

  public DataLayer removeLayer(long sectionPos) {
    return map.remove(sectionPos);
  }

  public void clear() {
    map.clear();
  }
}
