// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.LayerLightSectionStorage: one
// light layer's sections.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public abstract class LayerLightSectionStorage {
  protected final LightLayer layer;
  protected final DataLayerStorageMap visibleSectionData = new DataLayerStorageMap();

  protected LayerLightSectionStorage(LightLayer layer) {
    this.layer = layer;
  }

  public DataLayer getDataLayerData(long sectionPos) {
    return visibleSectionData.getLayer(sectionPos);
  }

  /** The light of a block whose section is absent. */
  protected abstract int getLightValueWithoutData();

  public int getLightValue(long blockPos) {
    int x = BlockPos.getX(blockPos);
    int y = BlockPos.getY(blockPos);
    int z = BlockPos.getZ(blockPos);
    DataLayer layer = getDataLayerData(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
    return layer == null ? getLightValueWithoutData() : layer.get(x & 15, y & 15, z & 15);
  }

  public void queueSectionData(long sectionPos, DataLayer data) {
    if (data != null) {
      visibleSectionData.setLayer(sectionPos, data);
    } else {
      visibleSectionData.removeLayer(sectionPos);
    }
  }
}
