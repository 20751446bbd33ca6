// Stand-in for Minecraft 1.21.10's LongTag.
package net.minecraft.nbt;
import java.io.*;
public record LongTag(long value) implements NumericTag {
  /**
   * Charges no bytes to the accounter, unlike Minecraft.
   */
  public static final TagType<LongTag> TYPE = (in, accounter) -> valueOf(in.readLong());
  public static LongTag valueOf(long value) { return new LongTag(value); }
  public void write(DataOutput out) throws IOException { out.writeLong(value); }
  public byte getId() { return 4; }
  public Number box() { return value; }
}
