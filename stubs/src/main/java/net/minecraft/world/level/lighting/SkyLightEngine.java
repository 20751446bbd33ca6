// Stand-in for Minecraft 1.21.10's SkyLightEngine.
package net.minecraft.world.level.lighting;
import net.minecraft.world.level.chunk.*;
public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage> {
  public SkyLightEngine(LightChunkGetter chunkSource) { super(chunkSource, new SkyLightSectionStorage()); }
  protected void seed(byte[] opacity, byte[] emission, byte[] level, boolean[] present, int h) {
    for (int column = 0; column < 48 * 48; column++) {
      for (int y = h - 1; present[column / 768 * 3 + column % 48 / 16] && y >= 0 && opacity[y * 2304 + column] == 0; y--) level[y * 2304 + column] = MAX_LEVEL;
    }
  }
  protected DataLayer openSection() { return new DataLayer(MAX_LEVEL); }
}
