// Stand-in for Minecraft 1.21.10's ByteTag.
package net.minecraft.nbt;
import java.io.*;
public record ByteTag(byte value) implements NumericTag {
  /**
   * Charges no bytes to the accounter, unlike Minecraft.
   */
  public static final TagType<ByteTag> TYPE = (in, accounter) -> valueOf(in.readByte());
  public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
  public static ByteTag valueOf(byte value) { return new ByteTag(value); }
  public void write(DataOutput out) throws IOException { out.writeByte(value); }
  public byte getId() { return 1; }
  public Number box() { return value; }
}
