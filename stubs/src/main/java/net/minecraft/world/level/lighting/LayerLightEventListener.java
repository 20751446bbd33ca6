// Stand-in for Minecraft 1.21.10's LayerLightEventListener.
package net.minecraft.world.level.lighting;
import net.minecraft.core.*;
import net.minecraft.world.level.chunk.*;
public interface LayerLightEventListener {
  DataLayer getDataLayerData(SectionPos pos);
  LayerLightEventListener DUMMY = pos -> null;
}
