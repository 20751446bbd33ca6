// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseGeneratorSettings.
package net.minecraft.world.level.levelgen;

import static net.minecraft.world.level.block.Blocks.*;
import static net.minecraft.world.level.levelgen.DensityFunctions.*;
import static net.minecraft.world.level.levelgen.SurfaceRules.*;

import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Minecraft's record also holds a spawn target and flags for aquifers, legacy randoms and mob
 * generation, and its overworld settings come from data, not this hand-built router and surface
 * rule.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, NoiseRouter noiseRouter,
    SurfaceRules.RuleSource surfaceRule, int seaLevel, boolean oreVeinsEnabled) {
  private static DensityFunction noise(String name, double xzScale, double yScale) { return DensityFunctions.noise(new DensityFunction.NoiseHolder(name), xzScale, yScale); }
  private static RuleSource block(Block block) { return state(block.defaultBlockState()); }
  public static NoiseGeneratorSettings overworld() {
    DensityFunction continents = flatCache(noise("continentalness", 0.003, 0.0));
    DensityFunction offset = add(mul(continents, constant(0.3)), mul(flatCache(noise("erosion", 0.012, 0.0)), constant(0.15)));
    DensityFunction sloped = add(add(yClampedGradient(-64, 320, 1.5, -1.5), constant(-0.5)), add(cacheOnce(cache2d(offset)), mul(BlendedNoise.createUnseeded(0.01, 0.02), constant(0.06))));
    NoiseRouter router = new NoiseRouter(flatCache(noise("temperature", 0.002, 0.0)), flatCache(noise("vegetation", 0.004, 0.0)), continents,
        add(constant(64.0), mul(offset, constant(128.0))), mul(interpolated(blendDensity(sloped)), constant(0.64)).squeeze(),
        interpolated(noise("ore_veininess", 0.04, 0.04)), interpolated(add(noise("ore_vein_a", 0.08, 0.08).abs(), constant(-0.08))), noise("ore_gap", 1.0, 1.0));
    RuleSource sand = block(SAND), underWater = sequence(ifTrue(isBiome(Biomes.BEACH), sand), block(GRAVEL));
    ConditionSource sandy = isBiome(Biomes.DESERT, Biomes.BEACH);
    RuleSource surface = sequence(ifTrue(verticalGradient("bedrock_floor", -64, -59), block(BEDROCK)),
        ifTrue(abovePreliminarySurface(), sequence(
            ifTrue(ON_FLOOR, sequence(ifTrue(waterBlockCheck(-1, 0), sequence(ifTrue(sandy, sand), block(GRASS_BLOCK))), underWater)),
            ifTrue(UNDER_FLOOR, sequence(ifTrue(waterBlockCheck(-6, -1), sequence(ifTrue(sandy, sand), block(DIRT))), underWater)))),
        ifTrue(verticalGradient("deepslate", 0, 8), block(DEEPSLATE)));
    return new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS, STONE.defaultBlockState(), WATER.defaultBlockState(), router, surface, 63, true);
  }
}
