// Stand-in for Minecraft 1.21.10's ByteArrayTag.
package net.minecraft.nbt;
import java.io.*;
public final class ByteArrayTag implements Tag {
  /**
   * The accounter is ignored here, while Minecraft charges the array's length against its byte
   * limit.
   */
  public static final TagType<ByteArrayTag> TYPE = (in, accounter) -> {
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return new ByteArrayTag(data);
  };
  private final byte[] data;
  public ByteArrayTag(byte[] data) { this.data = data; }
  public byte[] getAsByteArray() { return data; }
  public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }
  public byte getId() { return 7; }
  public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
}
