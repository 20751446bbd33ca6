// Stand-in for Minecraft 1.21.10's RegionFileStorage.
package net.minecraft.world.level.chunk.storage;
import it.unimi.dsi.fastutil.longs.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.nbt.*;
import net.minecraft.world.level.*;
public class RegionFileStorage implements AutoCloseable {
  private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
  private final RegionStorageInfo info;
  private final Path folder;
  private final boolean sync;
  public RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) { this.info = info; this.folder = folder; this.sync = sync; }
  protected RegionFile getRegionFile(ChunkPos pos) throws IOException {
    long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
    RegionFile region = regionCache.getAndMoveToFirst(key);
    if (region != null) return region;
    if (regionCache.size() >= 256) regionCache.removeLast().close();
    Files.createDirectories(folder);
    // New region files always use deflate here, while Minecraft takes the compression from its
    // region-file-compression setting, which defaults to deflate.
    region = new RegionFile(info, folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca"), folder, RegionFileVersion.VERSION_DEFLATE, sync);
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
    if (tag == null) region.clear(pos);
    else try (DataOutputStream out = region.getChunkDataOutputStream(pos)) {
      NbtIo.write(tag, out);
    }
  }
  public void flush() throws IOException { for (RegionFile region : regionCache.values()) region.flush(); }
  public void close() throws IOException {
    try {
      for (RegionFile region : regionCache.values()) region.close();
    } finally {
      regionCache.clear();
    }
  }
  public RegionStorageInfo info() { return info; }
}
