// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.Tag: one NBT value with its binary type id.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface Tag {
  byte TAG_END = 0;
  byte TAG_BYTE = 1;
  byte TAG_SHORT = 2;
  byte TAG_INT = 3;
  byte TAG_LONG = 4;
  byte TAG_FLOAT = 5;
  byte TAG_DOUBLE = 6;
  byte TAG_BYTE_ARRAY = 7;
  byte TAG_STRING = 8;
  byte TAG_LIST = 9;
  byte TAG_COMPOUND = 10;
  byte TAG_INT_ARRAY = 11;
  byte TAG_LONG_ARRAY = 12;

  void write(DataOutput out) throws IOException;

  byte getId();

  TagType<?> getType();

  Tag copy();

  default Optional<String> asString() {
    return Optional.empty();
  }

}
