// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
  public static final NbtOps INSTANCE = new NbtOps();

  protected NbtOps() {
  }

  @Override
  public Tag empty() {
    return EndTag.INSTANCE;
  }

  @Override
  public Tag createDouble(double value) {
    return DoubleTag.valueOf(value);
  }

  @Override
  public Tag createString(String value) {
    return StringTag.valueOf(value);
  }

  @Override
  public Tag createList(Stream<Tag> input) {
    ListTag list = new ListTag();
    input.forEach(list::add);
    return list;
  }

  @Override
  public Tag createLongList(LongStream input) {
    return new LongArrayTag(input.toArray());
  }

  @Override
  public Tag createMap(Map<Tag, Tag> map) {
    CompoundTag tag = new CompoundTag();
    map.forEach((key, value) -> tag.put(key.asString().orElseThrow(), value));
    return tag;
  }

  @Override
  public DataResult<Number> getNumberValue(Tag input) {
    return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
  }

  @Override
  public DataResult<String> getStringValue(Tag input) {
    return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
  }

  @Override
  public DataResult<Stream<Tag>> getStream(Tag input) {
    if (input instanceof ListTag list) {
      return DataResult.success(list.stream());
    } else if (input instanceof LongArrayTag a) {
      return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
    }
    return DataResult.error(() -> "Not a list: " + input);
  }

  @Override
  public DataResult<LongStream> getLongStream(Tag input) {
    return input instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsLongArray()))
        : DataResult.error(() -> "Not a long array: " + input);
  }

  @Override
  public DataResult<Tag> get(Tag input, String key) {
    Tag value = input instanceof CompoundTag c ? c.get(key) : null;
    return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
  }
}
