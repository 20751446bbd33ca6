// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.ShortTag: one short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
  public static final TagType<ShortTag> TYPE = TagTypes.of(2, "SHORT", (in, accounter) -> valueOf(in.readShort()));

  public static ShortTag valueOf(short value) {
    return new ShortTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeShort(value);
  }

  @Override
  public byte getId() {
    return 2;
  }

  @Override
  public TagType<ShortTag> getType() {
    return TYPE;
  }

  @Override
  public ShortTag copy() {
    return this;
  }

  @Override
  public Number box() {
    return value;
  }
}
