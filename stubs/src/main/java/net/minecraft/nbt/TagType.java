// Stand-in for Minecraft 1.21.10's TagType.
package net.minecraft.nbt;
import java.io.*;
public interface TagType<T extends Tag> {
  T load(DataInput in, NbtAccounter accounter) throws IOException;
  default StreamTagVisitor.ValueResult parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
    // Lists and other non-compound tags arrive fully loaded, not streamed as in Minecraft.
    return this == CompoundTag.TYPE ? TagTypes.parseCompound(in, visitor, accounter) : visitor.visit(load(in, accounter));
  }
}
