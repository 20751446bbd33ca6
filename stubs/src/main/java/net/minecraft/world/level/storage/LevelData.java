// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.storage.LevelData: a level's spawn, time, difficulty.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;

public interface LevelData {
  RespawnData getRespawnData();

  long getDayTime();

  Difficulty getDifficulty();

  record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
    public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
      return new RespawnData(new GlobalPos(dimension, pos.immutable()), yaw, pitch);
    }

    public ResourceKey<Level> dimension() {
      return globalPos.dimension();
    }

    public BlockPos pos() {
      return globalPos.pos();
    }
  }
}
