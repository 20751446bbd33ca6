// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.blending.Blender: always empty.
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Blender {
  private static final Blender EMPTY = new Blender();

  public static Blender empty() { return EMPTY; }
  /**
   * Always the empty blender here, while Minecraft builds one from neighbouring blending data.
   */
  public static Blender of(WorldGenRegion region) { return EMPTY; }
  public static void generateBorderTicks(WorldGenRegion region, ChunkAccess chunk) {}
  public double blendDensity(DensityFunction.FunctionContext context, double density) { return density; }
}
