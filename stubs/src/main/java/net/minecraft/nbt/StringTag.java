// Stand-in for Minecraft 1.21.10's StringTag.
package net.minecraft.nbt;
import java.io.*;
import java.util.*;
public record StringTag(String value) implements Tag {
  /**
   * The accounter is ignored here, unlike Minecraft, which charges the string's bytes to it.
   */
  public static final TagType<StringTag> TYPE = (in, accounter) -> valueOf(in.readUTF());
  public static StringTag valueOf(String value) { return new StringTag(value); }
  public void write(DataOutput out) throws IOException { out.writeUTF(value); }
  public byte getId() { return 8; }
  public Optional<String> asString() { return Optional.of(value); }
}
