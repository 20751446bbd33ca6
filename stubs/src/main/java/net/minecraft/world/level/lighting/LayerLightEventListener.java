// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.LayerLightEventListener.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
  DataLayer getDataLayerData(SectionPos pos);

  int getLightValue(BlockPos pos);

  LayerLightEventListener DUMMY = new LayerLightEventListener() {
    public DataLayer getDataLayerData(SectionPos pos) {
      return null;
    }

    public int getLightValue(BlockPos pos) {
      return 0;
    }
  };
}
