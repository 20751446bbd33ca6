// Stand-in for Minecraft 1.21.10's DoubleTag.
package net.minecraft.nbt;
import java.io.*;
public record DoubleTag(double value) implements NumericTag {
  /**
   * Charges no bytes to the accounter, unlike Minecraft.
   */
  public static final TagType<DoubleTag> TYPE = (in, accounter) -> valueOf(in.readDouble());
  public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
  public void write(DataOutput out) throws IOException { out.writeDouble(value); }
  public byte getId() { return 6; }
  public Number box() { return value; }
}
