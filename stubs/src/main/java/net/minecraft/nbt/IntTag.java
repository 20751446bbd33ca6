// Stand-in for Minecraft 1.21.10's IntTag.
package net.minecraft.nbt;
import java.io.*;
public record IntTag(int value) implements NumericTag {
  /**
   * Charges no bytes to the accounter, unlike Minecraft.
   */
  public static final TagType<IntTag> TYPE = (in, accounter) -> valueOf(in.readInt());
  public static IntTag valueOf(int value) { return new IntTag(value); }
  public void write(DataOutput out) throws IOException { out.writeInt(value); }
  public byte getId() { return 3; }
  public Number box() { return value; }
}
