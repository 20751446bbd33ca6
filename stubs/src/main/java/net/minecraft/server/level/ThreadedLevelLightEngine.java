// Stand-in for Minecraft 1.21.10's ThreadedLevelLightEngine: lights on the calling thread.
package net.minecraft.server.level;
import java.util.concurrent.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.lighting.*;
public class ThreadedLevelLightEngine extends LevelLightEngine {
  public ThreadedLevelLightEngine(LightChunkGetter chunkSource, boolean skyLight) { super(chunkSource, true, skyLight); }
  public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lighted) {
    if (!lighted) retainData(chunk.getPos(), false);
    // The future is already completed in this stub; Minecraft's engine completes it only after its
    // queued light task runs.
    return CompletableFuture.completedFuture(chunk);
  }
  public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lighted) {
    if (!lighted) propagateLightSources(chunk.getPos());
    chunk.setLightCorrect(true);
    return CompletableFuture.completedFuture(chunk);
  }
}
