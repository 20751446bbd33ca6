// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.TagType: reads, skips and streams one NBT type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public interface TagType<T extends Tag> {
  T load(DataInput in, NbtAccounter accounter) throws IOException;

  void skip(DataInput in, NbtAccounter accounter) throws IOException;

  StreamTagVisitor.ValueResult parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException;

  String getName();
}
