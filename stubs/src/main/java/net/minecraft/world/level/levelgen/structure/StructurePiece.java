// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.StructurePiece: merged with PoolElementStructurePiece.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class StructurePiece {
  protected BoundingBox boundingBox;
  private final int groundLevelDelta;
  private final List<JigsawJunction> junctions;
  private final BlockState block;

  public StructurePiece(BoundingBox boundingBox, int groundLevelDelta, List<JigsawJunction> junctions, BlockState block) {
    this.boundingBox = boundingBox;
    this.groundLevelDelta = groundLevelDelta;
    this.junctions = junctions;
    this.block = block;
  }
  public BoundingBox getBoundingBox() { return boundingBox; }
  public int getGroundLevelDelta() { return groundLevelDelta; }
  public List<JigsawJunction> getJunctions() { return junctions; }
  public boolean isCloseToChunk(ChunkPos pos, int distance) {
    return boundingBox.intersects(pos.getMinBlockX() - distance, pos.getMinBlockZ() - distance, pos.getMaxBlockX() + distance, pos.getMaxBlockZ() + distance);
  }
  /**
   * Fills the whole box, clipped to the chunk box, with one block; Minecraft's pieces place their
   * own shapes or templates and take generator, random and position arguments.
   */
  public void postProcess(WorldGenLevel level, BoundingBox chunkBox) {
    BoundingBox b = boundingBox;
    for (int x = Math.max(b.minX(), chunkBox.minX()); x <= Math.min(b.maxX(), chunkBox.maxX()); x++)
      for (int z = Math.max(b.minZ(), chunkBox.minZ()); z <= Math.min(b.maxZ(), chunkBox.maxZ()); z++)
        for (int y = Math.max(b.minY(), chunkBox.minY()); y <= Math.min(b.maxY(), chunkBox.maxY()); y++) level.setBlock(new BlockPos(x, y, z), block, 2);
  }
}
