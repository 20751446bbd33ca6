// Stand-in for Minecraft 1.21.10's BlockLightSectionStorage.
package net.minecraft.world.level.lighting;
import net.minecraft.world.level.*;
public class BlockLightSectionStorage extends LayerLightSectionStorage {
  protected BlockLightSectionStorage() { super(LightLayer.BLOCK); }
  protected int getLightValueWithoutData() { return 0; }
}
