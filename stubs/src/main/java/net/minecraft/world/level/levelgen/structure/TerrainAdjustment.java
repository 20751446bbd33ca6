// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.TerrainAdjustment.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
  NONE, BURY, BEARD_THIN, BEARD_BOX, ENCAPSULATE
}
