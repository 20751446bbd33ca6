// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.storage.WorldData.
package net.minecraft.world.level.storage;
import net.minecraft.world.level.levelgen.WorldOptions;
public interface WorldData {
  WorldOptions worldGenOptions();
}
