// Stand-in for Minecraft 1.21.10's NbtIo.
package net.minecraft.nbt;
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
public final class NbtIo {
  public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
      return read(in, accounter);
    }
  }
  public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
      write(tag, out);
    }
  }
  public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
  public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
    if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
    in.readUTF();
    return CompoundTag.TYPE.load(in, accounter);
  }
  public static void write(CompoundTag tag, DataOutput out) throws IOException { out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); tag.write(out); }
  public static void parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
    byte id = in.readByte();
    TagType<?> type = TagTypes.getType(id);
    StreamTagVisitor.ValueResult result = visitor.visitRootEntry(type);
    // An end tag at the root returns here without calling visitEnd, unlike Minecraft, which calls
    // visitEnd when visitRootEntry answers CONTINUE.
    if (type == EndTag.TYPE || result == StreamTagVisitor.ValueResult.HALT) return;
    in.readUTF();
    if (result == StreamTagVisitor.ValueResult.CONTINUE) type.parse(in, visitor, accounter);
    else TagTypes.skip(in, id, accounter);
  }
}
