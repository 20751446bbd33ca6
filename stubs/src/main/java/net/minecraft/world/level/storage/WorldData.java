// Stand-in for Minecraft 1.21.10's WorldData.
package net.minecraft.world.level.storage;
import net.minecraft.world.level.levelgen.*;
public interface WorldData {
  WorldOptions worldGenOptions();
}
