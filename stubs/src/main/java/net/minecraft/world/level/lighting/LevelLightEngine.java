// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.LevelLightEngine: block and
// sky light of a level's chunks; changed blocks are relit on runLightUpdates.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
  protected final LevelHeightAccessor levelHeightAccessor;
  private final LightEngine<?> blockEngine;
  private final LightEngine<?> skyEngine;
  private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();

  public LevelLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
    this.levelHeightAccessor = chunkSource.getLevel();
    this.blockEngine = blockLight ? new BlockLightEngine(chunkSource) : null;
    this.skyEngine = skyLight ? new SkyLightEngine(chunkSource) : null;
  }

  public synchronized void checkBlock(BlockPos pos) {
    for (int dz = -1; dz <= 1; dz++) {
      for (int dx = -1; dx <= 1; dx++) pending.add(ChunkPos.asLong((pos.getX() >> 4) + dx, (pos.getZ() >> 4) + dz));
    }
  }

  public int runLightUpdates() {
    long[] chunks;
    synchronized (this) {
      chunks = pending.toLongArray();
      pending.clear();
    }
    for (long chunk : chunks) propagateLightSources(new ChunkPos(chunk));
    return chunks.length;
  }

  public void propagateLightSources(ChunkPos pos) {
    if (blockEngine != null) blockEngine.propagateLightSources(pos);
    if (skyEngine != null) skyEngine.propagateLightSources(pos);
  }

  public LayerLightEventListener getLayerListener(LightLayer layer) {
    LightEngine<?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    return engine != null ? engine : LayerLightEventListener.DUMMY;
  }

  public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
    LightEngine<?> engine = layer == LightLayer.BLOCK ? blockEngine : skyEngine;
    if (engine != null) engine.queueSectionData(pos.asLong(), data);
  }

  /** Keeps or drops the stored light of the chunk (dropped when it is unloaded). */
  public void retainData(ChunkPos pos, boolean retain) {
    if (retain) return;
    if (blockEngine != null) blockEngine.removeChunk(pos, getMinLightSection(), getMaxLightSection() - 1);
    if (skyEngine != null) skyEngine.removeChunk(pos, getMinLightSection(), getMaxLightSection() - 1);
  }

  public int getLightSectionCount() {
    return levelHeightAccessor.getSectionsCount() + 2;
  }

  public int getMinLightSection() {
    return levelHeightAccessor.getMinSectionY() - 1;
  }

  public int getMaxLightSection() {
    return getMinLightSection() + getLightSectionCount();
  }
}
