// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.Structure: one ruin that beards the terrain.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Structure {
  public static final Structure RUIN = new Structure(TerrainAdjustment.BEARD_BOX);
  private final TerrainAdjustment terrainAdaptation;

  protected Structure(TerrainAdjustment terrainAdaptation) { this.terrainAdaptation = terrainAdaptation; }
  public TerrainAdjustment terrainAdaptation() { return terrainAdaptation; }
  /**
   * This places one fixed ruin per 12x12-chunk region, only above sea level; Minecraft's version
   * builds a generation context with biome checks and asks each structure type for a generation
   * point.
   */
  public StructureStart generate(ChunkGenerator generator, RandomState randomState, long seed, ChunkPos pos, LevelHeightAccessor heightAccessor) {
    int rx = Math.floorDiv(pos.x, 12), rz = Math.floorDiv(pos.z, 12), x = pos.getMinBlockX() + 8, z = pos.getMinBlockZ() + 8;
    WorldgenRandom random = new WorldgenRandom(0L);
    random.setLargeFeatureWithSalt(seed, rx, rz, 14357617);
    if (pos.x != rx * 12 + random.nextInt(8) || pos.z != rz * 12 + random.nextInt(8)) return StructureStart.INVALID_START;
    int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
    if (y <= generator.getSeaLevel()) return StructureStart.INVALID_START;
    return new StructureStart(this, List.of(
        new StructurePiece(new BoundingBox(x - 5, y - 1, z - 5, x + 5, y, z + 5), 1, List.of(new JigsawJunction(x + 3, y, z + 3)), Blocks.ANDESITE.defaultBlockState()),
        new StructurePiece(new BoundingBox(x + 2, y + 1, z + 2, x + 4, y + 7, z + 4), 0, List.of(), Blocks.DIORITE.defaultBlockState())));
  }
}
