// Stand-in for Minecraft 1.21.10's ShortTag.
package net.minecraft.nbt;
import java.io.*;
public record ShortTag(short value) implements NumericTag {
  /**
   * Charges no bytes to the accounter, unlike Minecraft.
   */
  public static final TagType<ShortTag> TYPE = (in, accounter) -> valueOf(in.readShort());
  public static ShortTag valueOf(short value) { return new ShortTag(value); }
  public void write(DataOutput out) throws IOException { out.writeShort(value); }
  public byte getId() { return 2; }
  public Number box() { return value; }
}
