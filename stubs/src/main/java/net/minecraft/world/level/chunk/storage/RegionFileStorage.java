// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.storage.RegionFileStorage: a region
// folder with up to 256 region files kept open, least recently used closed first.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage implements AutoCloseable {
  public static final String ANVIL_EXTENSION = ".mca";
  private static final int MAX_CACHE_SIZE = 256;
  private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
  private final RegionStorageInfo info;
  private final Path folder;
  private final boolean sync;

  public RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
    this.info = info;
    this.folder = folder;
    this.sync = sync;
  }

  protected RegionFile getRegionFile(ChunkPos pos) throws IOException {
    long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
    RegionFile region = regionCache.getAndMoveToFirst(key);
    if (region != null) {
      return region;
    }
    if (regionCache.size() >= MAX_CACHE_SIZE) {
      regionCache.removeLast().close();
    }
    Files.createDirectories(folder);
    region = new RegionFile(info, folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ANVIL_EXTENSION), folder,
        RegionFileVersion.VERSION_DEFLATE, sync);
    regionCache.putAndMoveToFirst(key, region);
    return region;
  }

  public CompoundTag read(ChunkPos pos) throws IOException {
    try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
      return in == null ? null : NbtIo.read(in);
    }
  }

  protected void write(ChunkPos pos, CompoundTag tag) throws IOException {
    RegionFile region = getRegionFile(pos);
    if (tag == null) {
      region.clear(pos);
    } else {
      try (DataOutputStream out = region.getChunkDataOutputStream(pos)) {
        NbtIo.write(tag, out);
      }
    }
  }

  public void flush() throws IOException {
    for (RegionFile region : regionCache.values()) {
      region.flush();
    }
  }

  @Override
  public void close() throws IOException {
    IOException failure = null;
    for (RegionFile region : regionCache.values()) {
      try {
        region.close();
      } catch (IOException e) {
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    regionCache.clear();
    if (failure != null) {
      throw failure;
    }
  }

  public RegionStorageInfo info() {
    return info;
  }
}
