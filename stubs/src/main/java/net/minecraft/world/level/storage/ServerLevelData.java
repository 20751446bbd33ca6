// Stand-in for Minecraft 1.21.10's ServerLevelData.
package net.minecraft.world.level.storage;
public interface ServerLevelData extends LevelData {
  String getLevelName();
}
