// Stand-in for Minecraft 1.21.10's SkyLightSectionStorage.
package net.minecraft.world.level.lighting;
import net.minecraft.world.level.*;
public class SkyLightSectionStorage extends LayerLightSectionStorage {
  protected SkyLightSectionStorage() { super(LightLayer.SKY); }
  protected int getLightValueWithoutData() { return 15; }
}
