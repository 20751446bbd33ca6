// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.NbtIo: the binary NBT format (big-endian, modified
// UTF-8, a root compound with an empty name), plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
  private NbtIo() {
  }

  public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      return readCompressed(in, accounter);
    }
  }

  public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
    DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
    return read(data, accounter);
  }

  public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
    try (OutputStream out = Files.newOutputStream(file)) {
      writeCompressed(tag, out);
    }
  }

  public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
    write(tag, data);
    data.flush();
    gzip.finish();
  }

  public static CompoundTag read(DataInput in) throws IOException {
    return read(in, NbtAccounter.unlimitedHeap());
  }

  public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
    if (in.readByte() != Tag.TAG_COMPOUND) {
      throw new IOException("Root tag must be a named compound tag");
    }
    in.readUTF();
    return CompoundTag.TYPE.load(in, accounter);
  }

  public static void write(CompoundTag tag, DataOutput out) throws IOException {
    out.writeByte(Tag.TAG_COMPOUND);
    out.writeUTF("");
    tag.write(out);
  }

  /** Streams the root tag to {@code visitor}, skipping unread whatever it does not enter. */
  public static void parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
    TagType<?> type = TagTypes.getType(in.readByte());
    if (type == EndTag.TYPE) {
      visitor.visitRootEntry(type);
      return;
    }
    switch (visitor.visitRootEntry(type)) {
      case CONTINUE -> {
        in.readUTF();
        type.parse(in, visitor, accounter);
      }
      case BREAK -> {
        in.readUTF();
        type.skip(in, accounter);
      }
      default -> {
      }
    }
  }
}
