// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;
public class Blocks {
  public static final Block AIR = b("air", 0, 0);
  public static final Block STONE = b("stone", 0, 15);
  public static final Block GRANITE = b("granite", 0, 15);
  public static final Block DIORITE = b("diorite", 0, 15);
  public static final Block ANDESITE = b("andesite", 0, 15);
  public static final Block GRASS_BLOCK = b("grass_block", 0, 15);
  public static final Block DIRT = b("dirt", 0, 15);
  public static final Block BEDROCK = b("bedrock", 0, 15);
  public static final Block WATER = b("water", 0, 1);
  public static final Block LAVA = b("lava", 15, 1);
  public static final Block SAND = b("sand", 0, 15);
  public static final Block GRAVEL = b("gravel", 0, 15);
  public static final Block IRON_ORE = b("iron_ore", 0, 15);
  public static final Block COAL_ORE = b("coal_ore", 0, 15);
  public static final Block OAK_LOG = b("oak_log", 0, 15);
  public static final Block OAK_LEAVES = b("oak_leaves", 0, 1);
  public static final Block TORCH = b("torch", 14, 0);
  public static final Block DEEPSLATE = b("deepslate", 0, 15);
  public static final Block CAVE_AIR = b("cave_air", 0, 0);
  public static final Block VOID_AIR = b("void_air", 0, 0);
  private static Block b(String name, int emission, int opacity) { return new Block("minecraft:" + name, emission, opacity); }
}
