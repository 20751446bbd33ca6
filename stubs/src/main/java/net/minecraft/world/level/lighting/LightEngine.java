// Stand-in for Minecraft 1.21.10's LightEngine: one layer, lit per chunk over its 3x3 neighbourhood.
package net.minecraft.world.level.lighting;
import it.unimi.dsi.fastutil.ints.*;
import net.minecraft.core.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.*;
public abstract class LightEngine<S extends LayerLightSectionStorage> implements LayerLightEventListener {
  public static final int MAX_LEVEL = 15;
  private static final int W = 48;
  protected final LightChunkGetter chunkSource;
  protected final S storage;
  protected LightEngine(LightChunkGetter chunkSource, S storage) { this.chunkSource = chunkSource; this.storage = storage; }
  /**
   * Ignores shape-based light occlusion, which Minecraft's version also counts as a difference
   * when either state uses it.
   */
  public static boolean hasDifferentLightProperties(BlockState before, BlockState after) {
    return before != after && (before.getLightBlock() != after.getLightBlock() || before.getLightEmission() != after.getLightEmission());
  }
  public DataLayer getDataLayerData(SectionPos pos) { return storage.getDataLayerData(pos.asLong()); }
  public void queueSectionData(long sectionPos, DataLayer data) { storage.queueSectionData(sectionPos, data); }
  protected abstract void seed(byte[] opacity, byte[] emission, byte[] level, boolean[] present, int h);
  protected abstract DataLayer openSection();
  // Lights the chunk from the blocks of its 3x3 neighbourhood (48x48 columns, light reaches 15 blocks).
  public boolean propagateLightSources(ChunkPos pos) {
    // Recomputes the whole chunk from scratch; Minecraft's version only enqueues the chunk's light
    // sources and spreads them in a later runLightUpdates.
    ChunkAccess center = chunkSource.getChunkForLighting(pos.x, pos.z);
    if (center == null) return false;
    int sections = center.getSectionsCount(), top = -1;
    ChunkAccess[] around = new ChunkAccess[9];
    for (int i = 0; i < 9; i++) {
      around[i] = chunkSource.getChunkForLighting(pos.x + i % 3 - 1, pos.z + i / 3 - 1);
      for (int s = sections - 1; around[i] != null && s > top; s--) if (!around[i].getSection(s).hasOnlyAir()) top = s;
    }
    int h = Math.min(sections, top + 2) * 16;
    byte[] opacity = new byte[W * W * h], emission = new byte[opacity.length], level = new byte[opacity.length];
    boolean[] present = new boolean[9];
    for (int i = 0; i < 9; i++) {
      present[i] = around[i] != null;
      for (int y = 0; y < h; y++) {
        LevelChunkSection section = present[i] ? around[i].getSection(y >> 4) : null;
        if (section != null && section.hasOnlyAir()) continue;
        for (int c = 0; c < 256; c++) {
          int index = (y * W + i / 3 * 16 + (c >> 4)) * W + i % 3 * 16 + (c & 15);
          BlockState state = section == null ? null : section.getBlockState(c & 15, y & 15, c >> 4);
          opacity[index] = (byte) (state == null ? MAX_LEVEL : state.getLightBlock());
          emission[index] = (byte) (state == null ? 0 : state.getLightEmission());
        }
      }
    }
    seed(opacity, emission, level, present, h);
    IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
    for (int i = 0; i < level.length; i++) if (level[i] > 1) queue.enqueue(i);
    while (!queue.isEmpty()) {
      int i = queue.dequeueInt(), x = i % W, z = i / W % W, y = i / (W * W);
      if (x > 0) pass(i, i - 1, opacity, level, queue);
      if (x < W - 1) pass(i, i + 1, opacity, level, queue);
      if (z > 0) pass(i, i - W, opacity, level, queue);
      if (z < W - 1) pass(i, i + W, opacity, level, queue);
      if (y > 0) pass(i, i - W * W, opacity, level, queue);
      if (y < h - 1) pass(i, i + W * W, opacity, level, queue);
    }
    for (int s = 0; s < sections; s++) {
      DataLayer layer = s * 16 >= h ? openSection() : new DataLayer();
      if (s * 16 < h) {
        for (int c = 0; c < 4096; c++) layer.set(c & 15, c >> 8, c >> 4 & 15, level[((s * 16 + (c >> 8)) * W + 16 + (c >> 4 & 15)) * W + 16 + (c & 15)]);
        if (layer.isEmpty() && storage.getLightValueWithoutData() == 0) layer = null;
      }
      storage.queueSectionData(SectionPos.asLong(pos.x, center.getSectionYFromSectionIndex(s), pos.z), layer);
    }
    return true;
  }
  private static void pass(int i, int j, byte[] opacity, byte[] level, IntArrayFIFOQueue queue) {
    // The cost is the target's light block, at least 1; Minecraft's version also stops light at
    // faces occluded by block shapes.
    int reached = level[i] - Math.max(1, opacity[j]);
    if (reached > level[j]) { level[j] = (byte) reached; if (reached > 1) queue.enqueue(j); }
  }
  public void removeChunk(ChunkPos pos, int minSection, int maxSection) {
    for (int y = minSection; y <= maxSection; y++) storage.queueSectionData(SectionPos.asLong(pos.x, y, pos.z), null);
  }
}
