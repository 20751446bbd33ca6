// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseGeneratorSettings, with the
// stand-in overworld's router and surface rules.
package net.minecraft.world.level.levelgen;

import static net.minecraft.world.level.levelgen.DensityFunctions.add;
import static net.minecraft.world.level.levelgen.DensityFunctions.constant;
import static net.minecraft.world.level.levelgen.DensityFunctions.flatCache;
import static net.minecraft.world.level.levelgen.DensityFunctions.mul;
import static net.minecraft.world.level.levelgen.SurfaceRules.ifTrue;
import static net.minecraft.world.level.levelgen.SurfaceRules.isBiome;
import static net.minecraft.world.level.levelgen.SurfaceRules.sequence;
import static net.minecraft.world.level.levelgen.SurfaceRules.state;

import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
                                     NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule, int seaLevel,
                                     boolean aquifersEnabled, boolean oreVeinsEnabled) {
    public boolean isAquifersEnabled() {
        return aquifersEnabled;
    }

    private static DensityFunction noise(String name, double xzScale, double yScale) {
        return DensityFunctions.noise(new DensityFunction.NoiseHolder(name), xzScale, yScale);
    }

    public static NoiseGeneratorSettings overworld() {
        DensityFunction continents = flatCache(noise("continentalness", 0.003, 0.0));
        DensityFunction erosion = flatCache(noise("erosion", 0.012, 0.0));
        DensityFunction offset = add(mul(continents, constant(0.3)), mul(erosion, constant(0.15)));
        DensityFunction sloped = add(add(DensityFunctions.yClampedGradient(-64, 320, 1.5, -1.5), constant(-0.5)),
                add(DensityFunctions.cacheOnce(DensityFunctions.cache2d(offset)),
                        mul(BlendedNoise.createUnseeded(0.01, 0.02), constant(0.06))));
        DensityFunction finalDensity = mul(DensityFunctions.interpolated(DensityFunctions.blendDensity(sloped)),
                constant(0.64)).squeeze();
        DensityFunction preliminary = add(constant(64.0), mul(offset, constant(128.0)));
        DensityFunction veinToggle = DensityFunctions.interpolated(noise("ore_veininess", 0.04, 0.04));
        DensityFunction veinRidged = DensityFunctions.interpolated(
                add(noise("ore_vein_a", 0.08, 0.08).abs(), constant(-0.08)));
        NoiseRouter router = new NoiseRouter(noise("aquifer_barrier", 0.5, 0.5),
                noise("aquifer_fluid_level_floodedness", 0.02, 0.05), noise("aquifer_fluid_level_spread", 0.02, 0.05),
                noise("aquifer_lava", 0.02, 0.05), flatCache(noise("temperature", 0.002, 0.0)),
                flatCache(noise("vegetation", 0.004, 0.0)), continents, erosion, offset,
                flatCache(noise("ridge", 0.01, 0.0)), preliminary, finalDensity, veinToggle, veinRidged,
                noise("ore_gap", 1.0, 1.0));
        SurfaceRules.RuleSource sand = state(Blocks.SAND.defaultBlockState());
        SurfaceRules.RuleSource underWater = sequence(ifTrue(isBiome(Biomes.BEACH), sand),
                state(Blocks.GRAVEL.defaultBlockState()));
        SurfaceRules.ConditionSource sandy = isBiome(Biomes.DESERT, Biomes.BEACH);
        SurfaceRules.RuleSource surface = sequence(
                ifTrue(SurfaceRules.verticalGradient("bedrock_floor", -64, -59), state(Blocks.BEDROCK.defaultBlockState())),
                ifTrue(SurfaceRules.abovePreliminarySurface(), sequence(
                        ifTrue(SurfaceRules.ON_FLOOR, sequence(ifTrue(SurfaceRules.waterBlockCheck(-1, 0),
                                sequence(ifTrue(sandy, sand), state(Blocks.GRASS_BLOCK.defaultBlockState()))), underWater)),
                        ifTrue(SurfaceRules.UNDER_FLOOR, sequence(ifTrue(SurfaceRules.waterBlockCheck(-6, -1),
                                sequence(ifTrue(sandy, sand), state(Blocks.DIRT.defaultBlockState()))), underWater)))),
                ifTrue(SurfaceRules.verticalGradient("deepslate", 0, 8), state(Blocks.DEEPSLATE.defaultBlockState())));
        return new NoiseGeneratorSettings(NoiseSettings.OVERWORLD_NOISE_SETTINGS, Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), router, surface, 63, true, true);
    }
}
