// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.SkyLightEngine: full light
// straight down from the sky until a block takes some, then spreading.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage> {
  public SkyLightEngine(LightChunkGetter chunkSource) {
    super(chunkSource, new SkyLightSectionStorage());
  }

  protected void seed(byte[] opacity, byte[] emission, byte[] level, boolean[] present, int h) {
    for (int column = 0; column < 48 * 48; column++) {
      if (!present[column / 48 / 16 * 3 + column % 48 / 16]) continue;
      for (int y = h - 1; y >= 0 && opacity[y * 48 * 48 + column] == 0; y--) {
        level[y * 48 * 48 + column] = MAX_LEVEL;
      }
    }
  }

  protected DataLayer openSection() {
    return new DataLayer(MAX_LEVEL);
  }
}
