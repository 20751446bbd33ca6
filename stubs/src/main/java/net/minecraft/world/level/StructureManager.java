// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.StructureManager: structure starts and
// references kept in the chunks of a level or a generation region.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
  private final LevelAccessor level;

  public StructureManager(LevelAccessor level) {
    this.level = level;
  }

  public StructureManager forWorldGenRegion(WorldGenRegion region) {
    return new StructureManager(region);
  }

  public boolean shouldGenerateStructures() {
    return true;
  }

  /** The valid starts whose pieces reach the chunk, from the chunk's references. */
  public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
    List<StructureStart> starts = new ArrayList<>();
    ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.STRUCTURE_REFERENCES, true);
    for (Map.Entry<Structure, it.unimi.dsi.fastutil.longs.LongSet> entry : chunk.getAllReferences().entrySet()) {
      if (!predicate.test(entry.getKey())) continue;
      for (long reference : entry.getValue()) {
        StructureStart start = getStartForStructure(null, entry.getKey(),
            level.getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference), ChunkStatus.STRUCTURE_STARTS, true));
        if (start != null && start.isValid()) starts.add(start);
      }
    }
    return starts;
  }

  public StructureStart getStartForStructure(SectionPos pos, Structure structure, ChunkAccess chunk) {
    return chunk.getStartForStructure(structure);
  }

  public void setStartForStructure(SectionPos pos, Structure structure, StructureStart start, ChunkAccess chunk) {
    chunk.setStartForStructure(structure, start);
  }

  public void addReferenceForStructure(SectionPos pos, Structure structure, long reference, ChunkAccess chunk) {
    chunk.addReferenceForStructure(structure, reference);
  }
}
