// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.Structure: the one structure,
// a ruin (platform and tower) that beards the terrain.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Structure {
    public static final Structure RUIN = new Structure("minecraft:ruin", TerrainAdjustment.BEARD_BOX);
    private static final int SPACING = 12;
    private static final int SEPARATION = 4;
    private final String name;
    private final TerrainAdjustment terrainAdaptation;

    protected Structure(String name, TerrainAdjustment terrainAdaptation) {
        this.name = name;
        this.terrainAdaptation = terrainAdaptation;
    }

    public TerrainAdjustment terrainAdaptation() { return terrainAdaptation; }

    private boolean isStartChunk(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, SPACING);
        int rz = Math.floorDiv(chunkZ, SPACING);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureWithSalt(seed, rx, rz, 14357617);
        return chunkX == rx * SPACING + random.nextInt(SPACING - SEPARATION)
                && chunkZ == rz * SPACING + random.nextInt(SPACING - SEPARATION);
    }

    public StructureStart generate(ChunkGenerator generator, RandomState randomState, long seed, ChunkPos pos,
                                   LevelHeightAccessor heightAccessor) {
        int x = pos.getMinBlockX() + 8;
        int z = pos.getMinBlockZ() + 8;
        int y = isStartChunk(seed, pos.x, pos.z)
                ? generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState) : 0;
        if (y <= generator.getSeaLevel()) return StructureStart.INVALID_START;
        JigsawJunction junction = new JigsawJunction(x + 3, y, z + 3);
        return new StructureStart(this, List.of(
                new PoolElementStructurePiece(new BoundingBox(x - 5, y - 1, z - 5, x + 5, y, z + 5), 1, List.of(junction),
                        Blocks.ANDESITE.defaultBlockState()),
                new PoolElementStructurePiece(new BoundingBox(x + 2, y + 1, z + 2, x + 4, y + 7, z + 4), 0, List.of(),
                        Blocks.DIORITE.defaultBlockState())));
    }

    public String toString() { return name; }
}
