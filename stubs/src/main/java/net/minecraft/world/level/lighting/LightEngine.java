// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.lighting.LightEngine: one light layer,
// computed per chunk from the blocks of the chunk and its eight neighbours (light reaches at most
// 15 blocks), spreading with each block's opacity.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.*;

public abstract class LightEngine<S extends LayerLightSectionStorage> implements LayerLightEventListener {
  public static final int MAX_LEVEL = 15;
  private static final int W = 48;
  protected final LightChunkGetter chunkSource;
  protected final S storage;

  protected LightEngine(LightChunkGetter chunkSource, S storage) {
    this.chunkSource = chunkSource;
    this.storage = storage;
  }

  public static boolean hasDifferentLightProperties(BlockState before, BlockState after) {
    return before != after && (before.getLightBlock() != after.getLightBlock()
        || before.getLightEmission() != after.getLightEmission());
  }

  @Override
  public DataLayer getDataLayerData(SectionPos pos) {
    return storage.getDataLayerData(pos.asLong());
  }

  @Override
  public int getLightValue(BlockPos pos) {
    return storage.getLightValue(pos.asLong());
  }

  public void queueSectionData(long sectionPos, DataLayer data) {
    storage.queueSectionData(sectionPos, data);
  }

  /** Seeds the light sources of the cells (index (y * 48 + z) * 48 + x) below height h. */
  protected abstract void seed(byte[] opacity, byte[] emission, byte[] level, boolean[] present, int h);

  /** The layer for a section above every block of the area. */
  protected abstract DataLayer openSection();

  /** Lights the chunk at pos; false when the chunk is not available. */
  public boolean propagateLightSources(ChunkPos pos) {
    ChunkAccess center = chunkSource.getChunkForLighting(pos.x, pos.z);
    if (center == null) return false;
    int minY = center.getMinY();
    int sections = center.getSectionsCount();
    ChunkAccess[] around = new ChunkAccess[9];
    int topSection = -1;
    for (int i = 0; i < 9; i++) {
      ChunkAccess chunk = i == 4 ? center : chunkSource.getChunkForLighting(pos.x + i % 3 - 1, pos.z + i / 3 - 1);
      around[i] = chunk;
      for (int s = sections - 1; chunk != null && s > topSection; s--) {
        if (!chunk.getSection(s).hasOnlyAir()) topSection = s;
      }
    }
    int h = Math.min(sections * 16, (topSection + 2) * 16);
    byte[] opacity = new byte[W * W * h];
    byte[] emission = new byte[opacity.length];
    byte[] level = new byte[opacity.length];
    boolean[] present = new boolean[9];
    for (int i = 0; i < 9; i++) {
      ChunkAccess chunk = around[i];
      int ox = i % 3 * 16;
      int oz = i / 3 * 16;
      present[i] = chunk != null;
      for (int y = 0; y < h; y++) {
        LevelChunkSection section = chunk == null ? null : chunk.getSection(y >> 4);
        if (section != null && section.hasOnlyAir()) continue;
        for (int z = 0; z < 16; z++) {
          for (int x = 0; x < 16; x++) {
            int index = (y * W + oz + z) * W + ox + x;
            if (section == null) {
              opacity[index] = MAX_LEVEL;
              continue;
            }
            BlockState state = section.getBlockState(x, y & 15, z);
            opacity[index] = (byte) state.getLightBlock();
            emission[index] = (byte) state.getLightEmission();
          }
        }
      }
    }
    seed(opacity, emission, level, present, h);
    spread(opacity, level, h);
    for (int s = 0; s < sections; s++) {
      long key = SectionPos.asLong(pos.x, center.getSectionYFromSectionIndex(s), pos.z);
      if (s * 16 >= h) {
        storage.queueSectionData(key, openSection());
        continue;
      }
      DataLayer layer = new DataLayer();
      for (int y = 0; y < 16; y++) {
        for (int z = 0; z < 16; z++) {
          for (int x = 0; x < 16; x++) {
            layer.set(x, y, z, level[((s * 16 + y) * W + 16 + z) * W + 16 + x]);
          }
        }
      }
      storage.queueSectionData(key, layer.isEmpty() && storage.getLightValueWithoutData() == 0 ? null : layer);
    }
    return true;
  }

  private static void spread(byte[] opacity, byte[] level, int h) {
    IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
    for (int i = 0; i < level.length; i++) {
      if (level[i] > 1) queue.enqueue(i);
    }
    while (!queue.isEmpty()) {
      int i = queue.dequeueInt();
      int x = i % W;
      int z = i / W % W;
      int y = i / (W * W);
      int light = level[i];
      if (x > 0) pass(i - 1, light, opacity, level, queue);
      if (x < W - 1) pass(i + 1, light, opacity, level, queue);
      if (z > 0) pass(i - W, light, opacity, level, queue);
      if (z < W - 1) pass(i + W, light, opacity, level, queue);
      if (y > 0) pass(i - W * W, light, opacity, level, queue);
      if (y < h - 1) pass(i + W * W, light, opacity, level, queue);
    }
  }

  private static void pass(int j, int light, byte[] opacity, byte[] level, IntArrayFIFOQueue queue) {
    int reached = light - Math.max(1, opacity[j]);
    if (reached > level[j]) {
      level[j] = (byte) reached;
      if (reached > 1) queue.enqueue(j);
    }
  }

  /** Drops the light of the chunk's sections. */
  public void removeChunk(ChunkPos pos, int minSection, int maxSection) {
    for (int y = minSection; y <= maxSection; y++) storage.queueSectionData(SectionPos.asLong(pos.x, y, pos.z), null);
  }
}
