// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.ByteTag: one byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
  public static final TagType<ByteTag> TYPE = TagTypes.of(1, "BYTE", (in, accounter) -> valueOf(in.readByte()));

  public static ByteTag valueOf(boolean value) {
    return new ByteTag((byte) (value ? 1 : 0));
  }

  public static ByteTag valueOf(byte value) {
    return new ByteTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeByte(value);
  }

  @Override
  public byte getId() {
    return 1;
  }

  @Override
  public TagType<ByteTag> getType() {
    return TYPE;
  }

  @Override
  public ByteTag copy() {
    return this;
  }

  @Override
  public Number box() {
    return value;
  }
}
