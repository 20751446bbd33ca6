// Stand-in for Minecraft 1.21.10's ChunkHolder.
package net.minecraft.server.level;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
public class ChunkHolder {
  private final ChunkPos pos;
  private volatile ChunkAccess chunk;
  public ChunkHolder(ChunkPos pos) { this.pos = pos; }
  public ChunkPos getPos() { return pos; }
  public ChunkAccess getLatestChunk() { return chunk; }
  /**
   * This gives any held LevelChunk, with no ticking-status check as in Minecraft.
   */
  public LevelChunk getTickingChunk() { return chunk instanceof LevelChunk levelChunk ? levelChunk : null; }
  void replaceChunk(ChunkAccess chunk) { this.chunk = chunk; }
}
