// Stand-in for Minecraft 1.21.10's IntArrayTag.
package net.minecraft.nbt;
import java.io.*;
public final class IntArrayTag implements Tag {
  /**
   * The accounter is ignored here, while Minecraft charges the array's size against its byte
   * limit.
   */
  public static final TagType<IntArrayTag> TYPE = (in, accounter) -> {
    int[] data = new int[in.readInt()];
    for (int i = 0; i < data.length; i++) data[i] = in.readInt();
    return new IntArrayTag(data);
  };
  private final int[] data;
  public IntArrayTag(int[] data) { this.data = data; }
  public int[] getAsIntArray() { return data; }
  public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (int value : data) out.writeInt(value); }
  public byte getId() { return 11; }
  public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
}
