// Stand-in for Minecraft 1.21.10's LevelLightEngine.
package net.minecraft.world.level.lighting;
import it.unimi.dsi.fastutil.longs.*;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
public class LevelLightEngine {
  protected final LevelHeightAccessor levelHeightAccessor;
  private final LightEngine<?> blockEngine, skyEngine;
  private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();
  public LevelLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
    levelHeightAccessor = chunkSource.getLevel();
    blockEngine = blockLight ? new BlockLightEngine(chunkSource) : null;
    skyEngine = skyLight ? new SkyLightEngine(chunkSource) : null;
  }
  public synchronized void checkBlock(BlockPos pos) {
    // Queues this chunk and its eight neighbours for relighting; Minecraft's version passes the
    // position to each layer engine.
    for (int i = 0; i < 9; i++) pending.add(ChunkPos.asLong((pos.getX() >> 4) + i % 3 - 1, (pos.getZ() >> 4) + i / 3 - 1));
  }
  /**
   * Returns the number of chunks relit; Minecraft's version sums the engines' update counts.
   */
  public int runLightUpdates() {
    long[] chunks;
    synchronized (this) { chunks = pending.toLongArray(); pending.clear(); }
    for (long chunk : chunks) propagateLightSources(new ChunkPos(chunk));
    return chunks.length;
  }
  public void propagateLightSources(ChunkPos pos) {
    if (blockEngine != null) blockEngine.propagateLightSources(pos);
    if (skyEngine != null) skyEngine.propagateLightSources(pos);
  }
  public LayerLightEventListener getLayerListener(LightLayer layer) {
    return java.util.Objects.requireNonNullElse(layer == LightLayer.BLOCK ? blockEngine : skyEngine, LayerLightEventListener.DUMMY);
  }
  public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
    if (getLayerListener(layer) instanceof LightEngine<?> engine) engine.queueSectionData(pos.asLong(), data);
  }
  public void retainData(ChunkPos pos, boolean retain) {
    if (retain) return;
    if (blockEngine != null) blockEngine.removeChunk(pos, getMinLightSection(), getMaxLightSection() - 1);
    if (skyEngine != null) skyEngine.removeChunk(pos, getMinLightSection(), getMaxLightSection() - 1);
  }
  public int getLightSectionCount() { return levelHeightAccessor.getSectionsCount() + 2; }
  public int getMinLightSection() { return levelHeightAccessor.getMinSectionY() - 1; }
  public int getMaxLightSection() { return getMinLightSection() + getLightSectionCount(); }
}
