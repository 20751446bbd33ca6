// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.DoubleTag: one double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
  public static final TagType<DoubleTag> TYPE = TagTypes.of(6, "DOUBLE", (in, accounter) -> valueOf(in.readDouble()));

  public static DoubleTag valueOf(double value) {
    return new DoubleTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeDouble(value);
  }

  @Override
  public byte getId() {
    return 6;
  }

  @Override
  public TagType<DoubleTag> getType() {
    return TYPE;
  }

  @Override
  public DoubleTag copy() {
    return this;
  }

  @Override
  public Number box() {
    return value;
  }
}
