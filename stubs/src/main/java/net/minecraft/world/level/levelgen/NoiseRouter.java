// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.NoiseRouter: the functions used here.
package net.minecraft.world.level.levelgen;

/**
 * Minecraft's router also carries aquifer, erosion, depth and ridges functions.
 */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents, DensityFunction preliminarySurfaceLevel,
    DensityFunction finalDensity, DensityFunction veinToggle, DensityFunction veinRidged, DensityFunction veinGap) {
  public NoiseRouter mapAll(DensityFunction.Visitor v) {
    return new NoiseRouter(temperature.mapAll(v), vegetation.mapAll(v), continents.mapAll(v), preliminarySurfaceLevel.mapAll(v), finalDensity.mapAll(v),
        veinToggle.mapAll(v), veinRidged.mapAll(v), veinGap.mapAll(v));
  }
}
