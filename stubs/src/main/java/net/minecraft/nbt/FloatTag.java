// Stand-in for Minecraft 1.21.10's FloatTag.
package net.minecraft.nbt;
import java.io.*;
public record FloatTag(float value) implements NumericTag {
  /**
   * Charges no bytes to the accounter, unlike Minecraft.
   */
  public static final TagType<FloatTag> TYPE = (in, accounter) -> valueOf(in.readFloat());
  public static FloatTag valueOf(float value) { return new FloatTag(value); }
  public void write(DataOutput out) throws IOException { out.writeFloat(value); }
  public byte getId() { return 5; }
  public Number box() { return value; }
}
