package com.example.pregen.terrain;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Looks the surface rules' biomes up once per column instead of once per block: a quart column of
 * the chunk whose biome is the same at every height answers from one lookup, and every other
 * lookup goes to the region as the generator's own biome manager sends it.
 */
public final class SurfaceBiomes {
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.surfaceBiomes", "true"));

    private SurfaceBiomes() {
    }

    /** The biome manager buildSurface is given, for a chunk whose biomes are filled. */
    @SuppressWarnings("unchecked")
    static BiomeManager manager(WorldGenRegion region, ChunkAccess chunk) {
        int minX = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
        int minZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
        int minY = QuartPos.fromBlock(chunk.getMinY());
        int maxY = minY + QuartPos.fromBlock(chunk.getHeight()) - 1;
        Holder<Biome>[] columns = new Holder[16];
        for (int i = 0; i < 16; i++) {
            Holder<Biome> biome = chunk.getNoiseBiome(minX + (i & 3), minY, minZ + (i >> 2));
            for (int y = minY + 1; y <= maxY && biome != null; y++) {
                if (chunk.getNoiseBiome(minX + (i & 3), y, minZ + (i >> 2)) != biome) {
                    biome = null;
                }
            }
            columns[i] = biome;
        }
        return new BiomeManager((x, y, z) -> {
            int dx = x - minX;
            int dz = z - minZ;
            Holder<Biome> column = dx >= 0 && dx < 4 && dz >= 0 && dz < 4 ? columns[dz * 4 + dx] : null;
            return column != null ? column : region.getNoiseBiome(x, y, z);
        }, region.getSeed());
    }
}
