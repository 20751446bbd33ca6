// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.LongTag: one long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
  public static final TagType<LongTag> TYPE = TagTypes.of(4, "LONG", (in, accounter) -> valueOf(in.readLong()));

  public static LongTag valueOf(long value) {
    return new LongTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeLong(value);
  }

  @Override
  public byte getId() {
    return 4;
  }

  @Override
  public TagType<LongTag> getType() {
    return TYPE;
  }

  @Override
  public LongTag copy() {
    return this;
  }

  @Override
  public Number box() {
    return value;
  }
}
