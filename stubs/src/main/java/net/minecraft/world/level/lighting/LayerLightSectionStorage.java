// Stand-in for Minecraft 1.21.10's LayerLightSectionStorage.
package net.minecraft.world.level.lighting;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
public abstract class LayerLightSectionStorage {
  protected final LightLayer layer;
  protected final DataLayerStorageMap visibleSectionData = new DataLayerStorageMap();
  protected LayerLightSectionStorage(LightLayer layer) { this.layer = layer; }
  public DataLayer getDataLayerData(long sectionPos) { return visibleSectionData.getLayer(sectionPos); }
  protected abstract int getLightValueWithoutData();
  /**
   * Stores the data at once; Minecraft's version only queues it until the next light update.
   */
  public void queueSectionData(long sectionPos, DataLayer data) {
    if (data != null) visibleSectionData.setLayer(sectionPos, data);
    else visibleSectionData.removeLayer(sectionPos);
  }
}
