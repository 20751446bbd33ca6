package com.example.pregen.terrain;

/**
 * Looks the surface rules' biomes up once per column instead of once per block.
 */
public final class SurfaceBiomes {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.surfaceBiomes", "true"));

    private SurfaceBiomes() {
    }
}
