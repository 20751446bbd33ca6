// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.SurfaceSystem.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public class SurfaceSystem {
  private final BlockState defaultBlock;
  private final NormalNoise surfaceNoise;
  private final long noiseRandom;

  public SurfaceSystem(RandomState randomState, BlockState defaultBlock) {
    this.defaultBlock = defaultBlock;
    noiseRandom = randomState.getOrCreateRandomFactory("surface");
    surfaceNoise = NormalNoise.create(new Random(noiseRandom), -6, 1.0, 1.0, 1.0);
  }
  /**
   * Minecraft's buildSurface also applies eroded-badlands and frozen-ocean extensions to each
   * column; this stub has neither.
   */
  public void buildSurface(RandomState randomState, BiomeManager biomeManager, ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    int minY = chunk.getMinY();
    SurfaceRules.Context context = new SurfaceRules.Context(this, randomState, chunk, noiseChunk, biomeManager::getBiome);
    SurfaceRules.SurfaceRule rule = ruleSource.apply(context);
    for (int i = 0; i < 256; i++) {
      int x = chunk.getPos().getMinBlockX() + (i & 15), z = chunk.getPos().getMinBlockZ() + (i >> 4), depth = 0, waterHeight = Integer.MIN_VALUE, stoneAbove = Integer.MAX_VALUE;
      context.updateXZ(x, z);
      for (int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) + 1; y >= minY; y--) {
        BlockState state = chunk.getBlockState(pos.set(x, y, z));
        if (state.isAir()) {
          depth = 0;
          waterHeight = Integer.MIN_VALUE;
        } else if (Heightmap.isFluid(state)) {
          if (waterHeight == Integer.MIN_VALUE) waterHeight = y + 1;
        } else {
          if (stoneAbove >= y) {
            stoneAbove = y;
            for (BlockState below; stoneAbove > minY && !(below = chunk.getBlockState(pos.set(x, stoneAbove - 1, z))).isAir() && !Heightmap.isFluid(below);) stoneAbove--;
          }
          context.updateY(++depth, y - stoneAbove + 1, waterHeight, x, y, z);
          BlockState result = state == defaultBlock ? rule.tryApply(x, y, z) : null;
          if (result != null) chunk.setBlockState(pos.set(x, y, z), result, 3);
        }
      }
    }
  }
  public int getSurfaceDepth(int x, int z) { return (int) (surfaceNoise.getValue(x, 0.0, z) * 2.75 + 3.0 + RandomState.at(noiseRandom, x, 0, z) * 0.25); }
}
