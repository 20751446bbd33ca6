// Stand-in for Chunky's GenerationTask: generates a square chunk by chunk on its own thread.
package org.popcraft.chunky;
import net.minecraft.server.level.*;
import net.minecraft.world.level.chunk.status.*;
public class GenerationTask implements Runnable {
  private final ServerLevel level;
  private final int minX, minZ, size;
  private volatile int processed;
  private volatile Thread thread;
  GenerationTask(ServerLevel level, int centerX, int centerZ, int radius) {
    this.level = level;
    minX = (centerX - radius) >> 4;
    minZ = (centerZ - radius) >> 4;
    size = ((centerX + radius) >> 4) - minX + 1;
  }
  boolean running() { return thread != null; }
  boolean start(String how) {
    log(how);
    thread = new Thread(this, "Chunky-" + world());
    thread.setDaemon(true);
    thread.start();
    return true;
  }
  // On the server thread, between two chunks: none is generated after this returns.
  boolean stop(String how) {
    level.getServer().submit(() -> thread = null).join();
    log(how);
    return true;
  }
  private String world() { return level.dimension().location().toString(); }
  private void log(String state) { Chunky.LOGGER.info("[Chunky] Task {} for {}. Processed: {} chunks", state, world(), processed); }
  public void run() {
    Thread self = Thread.currentThread();
    for (long logged = System.currentTimeMillis(); thread == self && processed < size * size; ) {
      level.getServer().submit(() -> {
        // Generates one chunk at a time, row by row along x, whereas Chunky generates several
        // chunks concurrently in its chosen pattern.
        if (thread == self) level.getChunkSource().getChunk(minX + processed % size, minZ + processed++ / size, ChunkStatus.FULL, true);
        return null;
      }).join();
      if (thread == self && System.currentTimeMillis() - logged >= 1000) {
        logged = System.currentTimeMillis();
        log("running");
      }
    }
    if (thread == self && ChunkyProvider.get().getGenerationTasks().remove(world(), this)) log("finished");
  }
}
