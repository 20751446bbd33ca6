// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.ByteArrayTag: an array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
  public static final TagType<ByteArrayTag> TYPE = TagTypes.of(7, "BYTE[]", (in, accounter) -> {
    int size = in.readInt();
    accounter.accountBytes(24L + size);
    byte[] data = new byte[size];
    in.readFully(data);
    return new ByteArrayTag(data);
  });
  private byte[] data;

  public ByteArrayTag(byte[] data) {
    this.data = data;
  }

  public byte[] getAsByteArray() {
    return data;
  }

  public int size() {
    return data.length;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeInt(data.length);
    out.write(data);
  }

  @Override
  public byte getId() {
    return TAG_BYTE_ARRAY;
  }

  @Override
  public TagType<ByteArrayTag> getType() {
    return TYPE;
  }

  @Override
  public ByteArrayTag copy() {
    return new ByteArrayTag(data.clone());
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }
}
