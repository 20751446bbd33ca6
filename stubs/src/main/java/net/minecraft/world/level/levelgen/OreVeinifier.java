// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.OreVeinifier: coal veins above Y 0, iron below.
package net.minecraft.world.level.levelgen;

import static net.minecraft.world.level.block.Blocks.*;

public final class OreVeinifier {
  public static NoiseChunk.BlockStateFiller create(DensityFunction veinToggle, DensityFunction veinRidged, DensityFunction veinGap, long seed) {
    return context -> {
      int y = context.blockY();
      double toggle = veinToggle.compute(context);
      boolean coal = toggle > 0.0;
      if ((coal ? y < 0 || y > 50 : y < -60 || y >= 0) || Math.abs(toggle) < 0.4 || veinRidged.compute(context) >= 0.0) return null;
      float r = RandomState.at(seed, context.blockX(), y, context.blockZ());
      if (r > 0.7F) return null;
      // Minecraft's veins are copper with granite and iron with tuff, not coal with andesite.
      return (r < 0.2F && veinGap.compute(context) > -0.3 ? coal ? COAL_ORE : IRON_ORE : coal ? ANDESITE : GRANITE).defaultBlockState();
    };
  }
}
