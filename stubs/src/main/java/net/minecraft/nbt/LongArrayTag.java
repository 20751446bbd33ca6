// Stand-in for Minecraft 1.21.10's LongArrayTag.
package net.minecraft.nbt;
import java.io.*;
public final class LongArrayTag implements Tag {
  /**
   * The accounter is ignored here, while Minecraft charges the array's size against its byte
   * limit.
   */
  public static final TagType<LongArrayTag> TYPE = (in, accounter) -> {
    long[] data = new long[in.readInt()];
    for (int i = 0; i < data.length; i++) data[i] = in.readLong();
    return new LongArrayTag(data);
  };
  private final long[] data;
  public LongArrayTag(long[] data) { this.data = data; }
  public long[] getAsLongArray() { return data; }
  public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (long value : data) out.writeLong(value); }
  public byte getId() { return 12; }
  public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
}
