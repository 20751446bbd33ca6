// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.StructureStart.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.WorldGenLevel;

public record StructureStart(Structure getStructure, List<StructurePiece> getPieces) {
  public static final StructureStart INVALID_START = new StructureStart(null, List.of());
  public boolean isValid() { return !getPieces.isEmpty(); }
  /**
   * Runs all pieces, whereas Minecraft's skips pieces whose box misses chunkBox.
   */
  public void placeInChunk(WorldGenLevel level, BoundingBox chunkBox) { for (StructurePiece piece : getPieces) piece.postProcess(level, chunkBox); }
}
