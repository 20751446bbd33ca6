// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.LongArrayTag: an array of longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
  public static final TagType<LongArrayTag> TYPE = TagTypes.of(12, "LONG[]", (in, accounter) -> {
    int size = in.readInt();
    accounter.accountBytes(24L + 8L * size);
    long[] data = new long[size];
    for (int i = 0; i < size; i++) {
      data[i] = in.readLong();
    }
    return new LongArrayTag(data);
  });
  private long[] data;

  public LongArrayTag(long[] data) {
    this.data = data;
  }

  public long[] getAsLongArray() {
    return data;
  }

  public int size() {
    return data.length;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    for (long value : data) {
      out.writeLong(value);
    }
  }

  @Override
  public byte getId() {
    return 12;
  }

  @Override
  public TagType<LongArrayTag> getType() {
    return TYPE;
  }

  @Override
  public LongArrayTag copy() {
    return new LongArrayTag(data.clone());
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof LongArrayTag t && Arrays.equals(data, t.data);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
}
