// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseRouter.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction barrierNoise, DensityFunction fluidLevelFloodednessNoise,
                          DensityFunction fluidLevelSpreadNoise, DensityFunction lavaNoise, DensityFunction temperature,
                          DensityFunction vegetation, DensityFunction continents, DensityFunction erosion,
                          DensityFunction depth, DensityFunction ridges, DensityFunction preliminarySurfaceLevel,
                          DensityFunction finalDensity, DensityFunction veinToggle, DensityFunction veinRidged,
                          DensityFunction veinGap) {
    public NoiseRouter mapAll(DensityFunction.Visitor v) {
        return new NoiseRouter(barrierNoise.mapAll(v), fluidLevelFloodednessNoise.mapAll(v), fluidLevelSpreadNoise.mapAll(v),
                lavaNoise.mapAll(v), temperature.mapAll(v), vegetation.mapAll(v), continents.mapAll(v), erosion.mapAll(v),
                depth.mapAll(v), ridges.mapAll(v), preliminarySurfaceLevel.mapAll(v), finalDensity.mapAll(v),
                veinToggle.mapAll(v), veinRidged.mapAll(v), veinGap.mapAll(v));
    }
}
