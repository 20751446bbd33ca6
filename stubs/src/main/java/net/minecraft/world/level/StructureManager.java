// Stand-in for Minecraft 1.21.10's StructureManager.
package net.minecraft.world.level;
import java.util.*;
import java.util.function.*;
import net.minecraft.core.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.structure.*;
public class StructureManager {
  private final LevelAccessor level;
  public StructureManager(LevelAccessor level) { this.level = level; }
  /**
   * There is no level check in this stub; Minecraft's manager throws when the region belongs to a
   * different level.
   */
  public StructureManager forWorldGenRegion(WorldGenRegion region) { return new StructureManager(region); }
  /**
   * This is fixed at true in this stub; Minecraft's manager reads the world's generate-structures
   * option.
   */
  public boolean shouldGenerateStructures() { return true; }
  public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
    List<StructureStart> starts = new ArrayList<>();
    ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.STRUCTURE_REFERENCES, true);
    for (var entry : chunk.getAllReferences().entrySet()) {
      if (!predicate.test(entry.getKey())) continue;
      for (long reference : entry.getValue()) {
        StructureStart start = getStartForStructure(null, entry.getKey(), level.getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference), ChunkStatus.STRUCTURE_STARTS, true));
        if (start != null && start.isValid()) starts.add(start);
      }
    }
    return starts;
  }
  public StructureStart getStartForStructure(SectionPos pos, Structure structure, ChunkAccess chunk) { return chunk.getStartForStructure(structure); }
  public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, ChunkAccess chunk) {
    chunk.setStartForStructure(structure, start);
  }
  public void addReferenceForStructure(SectionPos pos, Structure structure, long reference, ChunkAccess chunk) {
    chunk.addReferenceForStructure(structure, reference);
  }
}
