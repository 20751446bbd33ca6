// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.IntTag: one int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
  public static final TagType<IntTag> TYPE = TagTypes.of(3, "INT", (in, accounter) -> valueOf(in.readInt()));

  public static IntTag valueOf(int value) {
    return new IntTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(value);
  }

  @Override
  public byte getId() {
    return 3;
  }

  @Override
  public TagType<IntTag> getType() {
    return TYPE;
  }

  @Override
  public IntTag copy() {
    return this;
  }

  @Override
  public Number box() {
    return value;
  }
}
