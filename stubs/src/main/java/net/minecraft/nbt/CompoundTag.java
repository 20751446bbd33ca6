// Stand-in for Minecraft 1.21.10's CompoundTag.
package net.minecraft.nbt;
import com.mojang.serialization.*;
import java.io.*;
import java.util.*;
import java.util.function.*;
public final class CompoundTag implements Tag {
  /**
   * Only depth is tracked here. Minecraft also charges each entry's bytes against the accounter's
   * size limit.
   */
  public static final TagType<CompoundTag> TYPE = (in, accounter) -> {
    accounter.pushDepth();
    CompoundTag tag = new CompoundTag();
    for (byte id; (id = in.readByte()) != 0; ) {
      String key = in.readUTF();
      tag.tags.put(key, TagTypes.getType(id).load(in, accounter));
    }
    accounter.popDepth();
    return tag;
  };
  private final Map<String, Tag> tags = new HashMap<>();
  public void write(DataOutput out) throws IOException {
    for (Map.Entry<String, Tag> entry : tags.entrySet()) {
      out.writeByte(entry.getValue().getId());
      out.writeUTF(entry.getKey());
      entry.getValue().write(out);
    }
    out.writeByte(TAG_END);
  }
  public byte getId() { return TAG_COMPOUND; }
  public CompoundTag copy() { CompoundTag copy = new CompoundTag(); tags.forEach((key, tag) -> copy.tags.put(key, tag.copy())); return copy; }
  public Set<String> keySet() { return tags.keySet(); }
  public int size() { return tags.size(); }
  public boolean isEmpty() { return tags.isEmpty(); }
  public Tag put(String key, Tag tag) { return tags.put(key, tag); }
  public void putByte(String key, byte value) { put(key, ByteTag.valueOf(value)); }
  public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
  public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }
  public void putFloat(String key, float value) { put(key, FloatTag.valueOf(value)); }
  public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
  public void putByteArray(String key, byte[] value) { put(key, new ByteArrayTag(value)); }
  public void putIntArray(String key, int[] value) { put(key, new IntArrayTag(value)); }
  public void putLongArray(String key, long[] value) { put(key, new LongArrayTag(value)); }
  public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf(value)); }
  public Tag get(String key) { return tags.get(key); }
  public boolean contains(String key) { return tags.containsKey(key); }
  private <T> Optional<T> number(String key, Function<Number, T> as) {
    return get(key) instanceof NumericTag n ? Optional.of(as.apply(n.box())) : Optional.empty();
  }
  public byte getByteOr(String key, byte fallback) { return number(key, Number::byteValue).orElse(fallback); }
  public int getIntOr(String key, int fallback) { return number(key, Number::intValue).orElse(fallback); }
  public long getLongOr(String key, long fallback) { return number(key, Number::longValue).orElse(fallback); }
  public float getFloatOr(String key, float fallback) { return number(key, Number::floatValue).orElse(fallback); }
  public boolean getBooleanOr(String key, boolean fallback) { return number(key, n -> n.byteValue() != 0).orElse(fallback); }
  public Optional<String> getString(String key) { return get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
  public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
  public Optional<byte[]> getByteArray(String key) { return get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty(); }
  public Optional<int[]> getIntArray(String key) { return get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty(); }
  public Optional<long[]> getLongArray(String key) { return get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty(); }
  public CompoundTag getCompoundOrEmpty(String key) { return get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
  public ListTag getListOrEmpty(String key) { return get(key) instanceof ListTag t ? t : new ListTag(); }
  public <T> Optional<T> read(String key, Codec<T> codec) {
    Tag tag = get(key);
    return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
  }
  public <T> void store(String key, Codec<T> codec, T value) { put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()); }
}
