// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.IntArrayTag: an array of ints.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
  public static final TagType<IntArrayTag> TYPE = TagTypes.of(11, "INT[]", (in, accounter) -> {
    int size = in.readInt();
    accounter.accountBytes(24L + 4L * size);
    int[] data = new int[size];
    for (int i = 0; i < size; i++) {
      data[i] = in.readInt();
    }
    return new IntArrayTag(data);
  });
  private int[] data;

  public IntArrayTag(int[] data) {
    this.data = data;
  }

  public int[] getAsIntArray() {
    return data;
  }

  public int size() {
    return data.length;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    for (int value : data) {
      out.writeInt(value);
    }
  }

  @Override
  public byte getId() {
    return 11;
  }

  @Override
  public TagType<IntArrayTag> getType() {
    return TYPE;
  }

  @Override
  public IntArrayTag copy() {
    return new IntArrayTag(data.clone());
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof IntArrayTag t && Arrays.equals(data, t.data);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
}
