// Stand-in for Minecraft 1.21.10's ListTag: a list of tags (mixed types written wrapped in compounds).
package net.minecraft.nbt;
import java.io.*;
import java.util.*;
public final class ListTag extends AbstractList<Tag> implements Tag {
  public static final TagType<ListTag> TYPE = (in, accounter) -> {
    byte element = in.readByte();
    int size = in.readInt();
    if (element == TAG_END && size > 0) throw new IOException("Missing type on ListTag");
    accounter.pushDepth();
    TagType<?> type = TagTypes.getType(element);
    ListTag list = new ListTag();
    for (int i = 0; i < size; i++) {
      Tag tag = type.load(in, accounter);
      list.add(tag instanceof CompoundTag c && c.size() == 1 && c.get("") != null ? c.get("") : tag);
    }
    accounter.popDepth();
    return list;
  };
  private final List<Tag> list = new ArrayList<>();
  public void write(DataOutput out) throws IOException {
    byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
    for (Tag tag : list) if (tag.getId() != type) type = -1;
    out.writeByte(type < 0 ? TAG_COMPOUND : type);
    out.writeInt(list.size());
    for (Tag tag : list) {
      if (type < 0 && !(tag instanceof CompoundTag c && !(c.size() == 1 && c.contains("")))) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("", tag);
        tag = wrapper;
      }
      tag.write(out);
    }
  }
  public byte getId() { return 9; }
  public ListTag copy() { ListTag copy = new ListTag(); list.forEach(tag -> copy.add(tag.copy())); return copy; }
  public Tag get(int index) { return list.get(index); }
  /**
   * add is the only mutator here. set and remove fall back to AbstractList and throw
   * UnsupportedOperationException, unlike Minecraft's ListTag.
   */
  public void add(int index, Tag tag) { list.add(index, tag); }
  public int size() { return list.size(); }
  public CompoundTag getCompoundOrEmpty(int index) { return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag(); }
}
