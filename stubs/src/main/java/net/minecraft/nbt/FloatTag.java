// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.FloatTag: one float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
  public static final TagType<FloatTag> TYPE = TagTypes.of(5, "FLOAT", (in, accounter) -> valueOf(in.readFloat()));

  public static FloatTag valueOf(float value) {
    return new FloatTag(value);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeFloat(value);
  }

  @Override
  public byte getId() {
    return 5;
  }

  @Override
  public TagType<FloatTag> getType() {
    return TYPE;
  }

  @Override
  public FloatTag copy() {
    return this;
  }

  @Override
  public Number box() {
    return value;
  }
}
