// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.CompoundTag: named tags, with the 1.21.10 getters
// (Optional-returning get*, and get*Or with a default).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
  public static final TagType<CompoundTag> TYPE = TagTypes.of(10, "COMPOUND", (in, accounter) -> {
    accounter.pushDepth();
    CompoundTag tag = new CompoundTag();
    for (byte id; (id = in.readByte()) != 0; ) {
      String key = in.readUTF();
      accounter.accountBytes(36L + 2L * key.length());
      tag.tags.put(key, TagTypes.getType(id).load(in, accounter));
    }
    accounter.popDepth();
    return tag;
  });
  private final Map<String, Tag> tags;

  public CompoundTag() {
    this(new HashMap<>());
  }

  private CompoundTag(Map<String, Tag> tags) {
    this.tags = tags;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    for (Map.Entry<String, Tag> entry : tags.entrySet()) {
      Tag tag = entry.getValue();
      out.writeByte(tag.getId());
      out.writeUTF(entry.getKey());
      tag.write(out);
    }
    out.writeByte(TAG_END);
  }

  @Override
  public byte getId() {
    return TAG_COMPOUND;
  }

  @Override
  public TagType<CompoundTag> getType() {
    return TYPE;
  }

  @Override
  public CompoundTag copy() {
    CompoundTag copy = new CompoundTag();
    tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
    return copy;
  }

  public Set<String> keySet() {
    return tags.keySet();
  }

  public int size() {
    return tags.size();
  }

  public boolean isEmpty() {
    return tags.isEmpty();
  }

  public Tag put(String key, Tag tag) {
    return tags.put(key, tag);
  }

  public void putByte(String key, byte value) {
    put(key, ByteTag.valueOf(value));
  }

  public void putInt(String key, int value) {
    put(key, IntTag.valueOf(value));
  }

  public void putLong(String key, long value) {
    put(key, LongTag.valueOf(value));
  }

  public void putFloat(String key, float value) {
    put(key, FloatTag.valueOf(value));
  }

  public void putString(String key, String value) {
    put(key, StringTag.valueOf(value));
  }

  public void putByteArray(String key, byte[] value) {
    put(key, new ByteArrayTag(value));
  }

  public void putIntArray(String key, int[] value) {
    put(key, new IntArrayTag(value));
  }

  public void putLongArray(String key, long[] value) {
    put(key, new LongArrayTag(value));
  }

  public void putBoolean(String key, boolean value) {
    put(key, ByteTag.valueOf(value));
  }

  public Tag get(String key) {
    return tags.get(key);
  }

  public boolean contains(String key) {
    return tags.containsKey(key);
  }

  public void remove(String key) {
    tags.remove(key);
  }

  private Optional<NumericTag> number(String key) {
    return get(key) instanceof NumericTag n ? Optional.of(n) : Optional.empty();
  }

  public byte getByteOr(String key, byte fallback) {
    return number(key).map(NumericTag::byteValue).orElse(fallback);
  }

  public Optional<Integer> getInt(String key) {
    return number(key).map(NumericTag::intValue);
  }

  public int getIntOr(String key, int fallback) {
    return getInt(key).orElse(fallback);
  }

  public long getLongOr(String key, long fallback) {
    return number(key).map(NumericTag::longValue).orElse(fallback);
  }

  public float getFloatOr(String key, float fallback) {
    return number(key).map(NumericTag::floatValue).orElse(fallback);
  }

  public boolean getBooleanOr(String key, boolean fallback) {
    return number(key).map(n -> n.byteValue() != 0).orElse(fallback);
  }

  public Optional<String> getString(String key) {
    Tag tag = get(key);
    return tag == null ? Optional.empty() : tag.asString();
  }

  public String getStringOr(String key, String fallback) {
    return getString(key).orElse(fallback);
  }

  public Optional<byte[]> getByteArray(String key) {
    return get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty();
  }

  public Optional<int[]> getIntArray(String key) {
    return get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
  }

  public Optional<long[]> getLongArray(String key) {
    return get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty();
  }

  public CompoundTag getCompoundOrEmpty(String key) {
    return get(key) instanceof CompoundTag t ? t : new CompoundTag();
  }

  public ListTag getListOrEmpty(String key) {
    return get(key) instanceof ListTag t ? t : new ListTag();
  }

  public <T> Optional<T> read(String key, Codec<T> codec) {
    Tag tag = get(key);
    return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
  }

  public <T> void store(String key, Codec<T> codec, T value) {
    put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof CompoundTag t && tags.equals(t.tags);
  }

  @Override
  public int hashCode() {
    return tags.hashCode();
  }

  @Override
  public String toString() {
    return tags.toString();
  }
}
