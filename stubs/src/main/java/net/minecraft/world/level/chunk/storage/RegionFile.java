// Stand-in for Minecraft 1.21.10's RegionFile: 32x32 chunks in 4 KiB sectors after an offset and timestamp header.
package net.minecraft.world.level.chunk.storage;
import static java.nio.file.StandardOpenOption.*;
import java.io.*;
import java.nio.*;
import java.nio.channels.*;
import java.nio.file.*;
import java.util.*;
import net.minecraft.world.level.*;
import org.slf4j.*;
public class RegionFile implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(RegionFile.class);
  private static final int SECTOR_BYTES = 4096;
  private final FileChannel file;
  final RegionFileVersion version;
  private final ByteBuffer header = ByteBuffer.allocateDirect(2 * SECTOR_BYTES);
  private final IntBuffer offsets = header.asIntBuffer(), timestamps = header.position(SECTOR_BYTES).asIntBuffer();
  private final BitSet usedSectors = new BitSet();
  public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, RegionFileVersion version, boolean sync) throws IOException {
    this.version = version;
    file = sync ? FileChannel.open(path, CREATE, READ, WRITE, DSYNC) : FileChannel.open(path, CREATE, READ, WRITE);
    usedSectors.set(0, 2);
    file.read(header.position(0), 0L);
    for (int i = 0; i < 1024; i++) {
      int offset = offsets.get(i), start = offset >>> 8;
      if (offset == 0) continue;
      if (start < 2 || (offset & 255) == 0 || (long) start * SECTOR_BYTES > file.size()) {
        LOGGER.warn("Region file {} has an invalid sector at index: {}", path, i);
        offsets.put(i, 0);
      } else {
        usedSectors.set(start, start + (offset & 255));
      }
    }
  }
  private static int index(ChunkPos pos) { return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32; }
  private ByteBuffer readSectors(int offset, int bytes) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(bytes);
    long at = (long) (offset >>> 8) * SECTOR_BYTES;
    while (buffer.hasRemaining() && file.read(buffer, at + buffer.position()) >= 0) {}
    return buffer.flip();
  }
  public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
    int offset = offsets.get(index(pos));
    if (offset == 0) return null;
    ByteBuffer buffer = readSectors(offset, (offset & 255) * SECTOR_BYTES);
    int payload = buffer.remaining() < 5 ? -1 : buffer.getInt() - 1;
    // Minecraft marks chunks kept in external files by setting the high bit of this version byte,
    // but here that byte maps to no version, so such a chunk reads as missing.
    RegionFileVersion stored = payload < 0 ? null : RegionFileVersion.fromId(buffer.get());
    if (stored == null || payload > buffer.remaining()) {
      LOGGER.error("Chunk {} stream is truncated, missing or of an unknown version", pos);
      return null;
    }
    return new DataInputStream(stored.wrap(new ByteArrayInputStream(buffer.array(), buffer.position(), payload)));
  }
  public synchronized boolean hasChunk(ChunkPos pos) {
    int offset = offsets.get(index(pos));
    try {
      ByteBuffer buffer = readSectors(offset, 5);
      int length = offset != 0 && buffer.remaining() == 5 ? buffer.getInt() : 0;
      return length > 0 && length - 1 <= (offset & 255) * SECTOR_BYTES && RegionFileVersion.fromId(buffer.get()) != null;
    } catch (IOException e) {
      return false;
    }
  }
  public DataOutputStream getChunkDataOutputStream(ChunkPos pos) throws IOException {
    ByteArrayOutputStream frame = new ByteArrayOutputStream(8096) {
      public void close() throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, count);
        buffer.putInt(0, count - 4);
        RegionFile.this.write(pos, buffer);
      }
    };
    frame.write(new byte[] {0, 0, 0, 0, (byte) version.getId()});
    return new DataOutputStream(version.wrap(frame));
  }
  public void flush() throws IOException { file.force(true); }
  public synchronized void clear(ChunkPos pos) throws IOException { if (offsets.get(index(pos)) != 0) setOffset(index(pos), 0); }
  protected synchronized void write(ChunkPos pos, ByteBuffer frame) throws IOException {
    int sectors = (frame.remaining() + SECTOR_BYTES - 1) / SECTOR_BYTES, start = 2;
    // Minecraft writes a chunk needing 256 or more sectors to a separate file beside the region
    // and marks it external, while this stub fails instead.
    if (sectors >= 256) throw new IOException("Chunk " + pos + " needs " + sectors + " sectors; external chunk files are not written");
    for (int end; (end = usedSectors.nextSetBit(start = usedSectors.nextClearBit(start))) >= 0 && end - start < sectors; ) start = end;
    usedSectors.set(start, start + sectors);
    for (long at = (long) start * SECTOR_BYTES; frame.hasRemaining(); ) at += file.write(frame, at);
    setOffset(index(pos), start << 8 | sectors);
  }
  private void setOffset(int i, int offset) throws IOException {
    int old = offsets.get(i);
    offsets.put(i, offset);
    timestamps.put(i, (int) (System.currentTimeMillis() / 1000L));
    header.position(0);
    for (long at = 0; header.hasRemaining(); ) at += file.write(header, at);
    if (old != 0) usedSectors.clear(old >>> 8, (old >>> 8) + (old & 255));
  }
  public synchronized void close() throws IOException {
    try {
      long size = file.size();
      if (size % SECTOR_BYTES != 0) file.write(ByteBuffer.allocate(1), size + SECTOR_BYTES - size % SECTOR_BYTES - 1);
      file.force(true);
    } finally {
      file.close();
    }
  }
}
