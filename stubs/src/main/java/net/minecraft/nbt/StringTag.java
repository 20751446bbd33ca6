// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.StringTag: a string, written as modified UTF-8.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
  public static final TagType<StringTag> TYPE = TagTypes.of(8, "STRING", (in, accounter) -> {
    String value = in.readUTF();
    accounter.accountBytes(36L + 2L * value.length());
    return valueOf(value);
  });

  public static StringTag valueOf(String value) {
    return new StringTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeUTF(value);
  }

  @Override
  public byte getId() {
    return TAG_STRING;
  }

  @Override
  public TagType<StringTag> getType() {
    return TYPE;
  }

  @Override
  public StringTag copy() {
    return this;
  }

  @Override
  public Optional<String> asString() {
    return Optional.of(value);
  }
}
