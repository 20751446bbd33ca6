// Stand-in for Minecraft 1.21.10's NbtOps.
package net.minecraft.nbt;
import com.mojang.serialization.*;
import java.util.*;
import java.util.stream.*;
public class NbtOps implements DynamicOps<Tag> {
  public static final NbtOps INSTANCE = new NbtOps();
  public Tag empty() { return EndTag.INSTANCE; }
  public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
  public Tag createString(String value) { return StringTag.valueOf(value); }
  public Tag createList(Stream<Tag> input) { ListTag list = new ListTag(); input.forEach(list::add); return list; }
  public Tag createLongList(LongStream input) { return new LongArrayTag(input.toArray()); }
  public Tag createMap(Map<Tag, Tag> map) {
    CompoundTag tag = new CompoundTag();
    map.forEach((key, value) -> tag.put(key.asString().orElseThrow(), value));
    return tag;
  }
  public DataResult<Number> getNumberValue(Tag input) {
    return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
  }
  public DataResult<String> getStringValue(Tag input) {
    return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
  }
  /**
   * Only lists and long arrays stream here, while Minecraft's NbtOps also streams byte and int
   * arrays.
   */
  public DataResult<Stream<Tag>> getStream(Tag input) {
    return input instanceof ListTag list ? DataResult.success(list.stream())
        : input instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf))
        : DataResult.error(() -> "Not a list: " + input);
  }
  public DataResult<LongStream> getLongStream(Tag input) {
    return input instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsLongArray())) : DataResult.error(() -> "Not a long array: " + input);
  }
  public DataResult<Tag> get(Tag input, String key) {
    Tag value = input instanceof CompoundTag c ? c.get(key) : null;
    return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
  }
}
