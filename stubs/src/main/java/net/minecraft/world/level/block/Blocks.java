// Stand-in for Minecraft 1.21.10's Blocks.
package net.minecraft.world.level.block;
public class Blocks {
  /**
   * Only these twenty blocks exist here, far fewer than Minecraft's Blocks declares.
   */
  public static final Block AIR = b("air", 0, 0), STONE = b("stone", 0, 15), GRANITE = b("granite", 0, 15), DIORITE = b("diorite", 0, 15),
      ANDESITE = b("andesite", 0, 15), GRASS_BLOCK = b("grass_block", 0, 15), DIRT = b("dirt", 0, 15),
      BEDROCK = b("bedrock", 0, 15), WATER = b("water", 0, 1), LAVA = b("lava", 15, 1), SAND = b("sand", 0, 15),
      GRAVEL = b("gravel", 0, 15), IRON_ORE = b("iron_ore", 0, 15), COAL_ORE = b("coal_ore", 0, 15),
      OAK_LOG = b("oak_log", 0, 15), OAK_LEAVES = b("oak_leaves", 0, 1), TORCH = b("torch", 14, 0),
      DEEPSLATE = b("deepslate", 0, 15), CAVE_AIR = b("cave_air", 0, 0), VOID_AIR = b("void_air", 0, 0);
  private static Block b(String name, int emission, int opacity) { return new Block("minecraft:" + name, emission, opacity); }
}
