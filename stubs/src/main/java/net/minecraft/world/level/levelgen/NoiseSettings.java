// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseSettings.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
  public static final NoiseSettings OVERWORLD_NOISE_SETTINGS = new NoiseSettings(-64, 384, 1, 2);
  public int getCellHeight() { return QuartPos.toBlock(noiseSizeVertical); }
  public int getCellWidth() { return QuartPos.toBlock(noiseSizeHorizontal); }
  public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heightAccessor) {
    int min = Math.max(minY, heightAccessor.getMinY());
    return new NoiseSettings(min, Math.min(minY + height, heightAccessor.getMinY() + heightAccessor.getHeight()) - min, noiseSizeHorizontal, noiseSizeVertical);
  }
}
