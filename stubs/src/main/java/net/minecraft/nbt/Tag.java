// Stand-in for Minecraft 1.21.10's Tag.
package net.minecraft.nbt;
import java.io.*;
import java.util.*;
public interface Tag {
  byte TAG_END = 0, TAG_COMPOUND = 10;
  void write(DataOutput out) throws IOException;
  byte getId();
  default Tag copy() { return this; }
  default Optional<String> asString() { return Optional.empty(); }
}
