// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.storage.RegionFile: 32x32 chunks in
// 4 KiB sectors. The first two sectors hold 1024 offsets (3 bytes sector, 1 byte count) and 1024
// timestamps; a chunk is a 4-byte length (counting the compression byte), the compression id, the payload.
// Chunks of 1 MiB or more (external .mcc files) are not supported.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;
import net.minecraft.world.level.ChunkPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionFile implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(RegionFile.class);
  private static final int SECTOR_BYTES = 4096;
  private final FileChannel file;
  final RegionFileVersion version;
  private final ByteBuffer header = ByteBuffer.allocateDirect(2 * SECTOR_BYTES);
  private final IntBuffer offsets;
  private final IntBuffer timestamps;
  private final BitSet usedSectors = new BitSet();

  public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, RegionFileVersion version, boolean sync)
      throws IOException {
    this.version = version;
    this.offsets = header.asIntBuffer();
    header.position(SECTOR_BYTES);
    this.timestamps = header.asIntBuffer();
    this.file = sync
        ? FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DSYNC)
        : FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    usedSectors.set(0, 2);
    header.position(0);
    file.read(header, 0L);
    long size = file.size();
    for (int i = 0; i < 1024; i++) {
      int offset = offsets.get(i);
      if (offset != 0) {
        if (offset >>> 8 < 2 || (offset & 255) == 0 || (long) (offset >>> 8) * SECTOR_BYTES > size) {
          LOGGER.warn("Region file {} has an invalid sector at index: {}", path, i);
          offsets.put(i, 0);
        } else {
          usedSectors.set(offset >>> 8, (offset >>> 8) + (offset & 255));
        }
      }
    }
  }

  private static int index(ChunkPos pos) {
    return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32;
  }

  private ByteBuffer readSectors(int offset, int bytes) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(bytes);
    long at = (long) (offset >>> 8) * SECTOR_BYTES;
    while (buffer.hasRemaining() && file.read(buffer, at + buffer.position()) >= 0) {
    }
    return buffer.flip();
  }

  /** The chunk's NBT stream, decompressed by its stored compression; null when absent or unreadable. */
  public synchronized DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
    int offset = offsets.get(index(pos));
    if (offset == 0) {
      return null;
    }
    ByteBuffer buffer = readSectors(offset, (offset & 255) * SECTOR_BYTES);
    int payload = buffer.remaining() < 5 ? -1 : buffer.getInt() - 1;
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
      ByteBuffer buffer = offset == 0 ? ByteBuffer.allocate(0) : readSectors(offset, 5);
      return buffer.remaining() == 5 && buffer.getInt() - 1 <= (offset & 255) * SECTOR_BYTES
          && buffer.getInt(0) > 0 && RegionFileVersion.fromId(buffer.get()) != null;
    } catch (IOException e) {
      return false;
    }
  }

  public DataOutputStream getChunkDataOutputStream(ChunkPos pos) throws IOException {
    return new DataOutputStream(version.wrap(new ChunkBuffer(pos)));
  }

  public void flush() throws IOException {
    file.force(true);
  }

  public synchronized void clear(ChunkPos pos) throws IOException {
    int i = index(pos);
    int offset = offsets.get(i);
    if (offset != 0) {
      offsets.put(i, 0);
      timestamps.put(i, (int) (System.currentTimeMillis() / 1000L));
      writeHeader();
      usedSectors.clear(offset >>> 8, (offset >>> 8) + (offset & 255));
    }
  }

  /** Writes a framed chunk (length, compression id, payload) into the first free sectors, then the header. */
  protected synchronized void write(ChunkPos pos, ByteBuffer frame) throws IOException {
    int i = index(pos);
    int old = offsets.get(i);
    int sectors = (frame.remaining() + SECTOR_BYTES - 1) / SECTOR_BYTES;
    if (sectors >= 256) {
      throw new IOException("Chunk " + pos + " needs " + sectors + " sectors; external chunk files are not written");
    }
    int start = 2;
    for (int end; (end = usedSectors.nextSetBit(start = usedSectors.nextClearBit(start))) >= 0 && end - start < sectors; ) {
      start = end;
    }
    usedSectors.set(start, start + sectors);
    for (long at = (long) start * SECTOR_BYTES; frame.hasRemaining(); ) {
      at += file.write(frame, at);
    }
    offsets.put(i, start << 8 | sectors);
    timestamps.put(i, (int) (System.currentTimeMillis() / 1000L));
    writeHeader();
    if (old != 0) {
      usedSectors.clear(old >>> 8, (old >>> 8) + (old & 255));
    }
  }

  private void writeHeader() throws IOException {
    header.position(0);
    for (long at = 0; header.hasRemaining(); ) {
      at += file.write(header, at);
    }
  }

  /** Pads the file to whole sectors, then closes it. */
  @Override
  public synchronized void close() throws IOException {
    try {
      long size = file.size();
      if (size % SECTOR_BYTES != 0) {
        file.write(ByteBuffer.allocate(1), size + SECTOR_BYTES - size % SECTOR_BYTES - 1);
      }
      file.force(true);
    } finally {
      file.close();
    }
  }

  private class ChunkBuffer extends ByteArrayOutputStream {
    private final ChunkPos pos;

    ChunkBuffer(ChunkPos pos) {
      super(8096);
      write(new byte[] {0, 0, 0, 0, (byte) version.getId()}, 0, 5);
      this.pos = pos;
    }

    @Override
    public void close() throws IOException {
      ByteBuffer frame = ByteBuffer.wrap(buf, 0, count);
      frame.putInt(0, count - 4);
      RegionFile.this.write(pos, frame);
    }
  }
}
