// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.ListTag: a list of tags; mixed element types are
// written as compounds, the non-compound ones wrapped under the empty key.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
  private static final String WRAPPER_MARKER = "";
  public static final TagType<ListTag> TYPE = TagTypes.of(9, "LIST", (in, accounter) -> {
    byte element = in.readByte();
    int size = in.readInt();
    if (element == TAG_END && size > 0) {
      throw new IOException("Missing type on ListTag");
    }
    accounter.pushDepth();
    TagType<?> type = TagTypes.getType(element);
    ListTag list = new ListTag(new ArrayList<>(Math.min(size, 4096)));
    for (int i = 0; i < size; i++) {
      Tag tag = type.load(in, accounter);
      list.list.add(tag instanceof CompoundTag c && c.size() == 1 && c.get(WRAPPER_MARKER) != null
          ? c.get(WRAPPER_MARKER) : tag);
    }
    accounter.popDepth();
    return list;
  });
  private final List<Tag> list;

  public ListTag() {
    this(new ArrayList<>());
  }

  ListTag(List<Tag> list) {
    this.list = list;
  }

  private byte elementType() {
    byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
    for (Tag tag : list) {
      if (tag.getId() != type) {
        return -1;
      }
    }
    return type;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    byte type = elementType();
    out.writeByte(type < 0 ? TAG_COMPOUND : type);
    out.writeInt(list.size());
    for (Tag tag : list) {
      if (type < 0 && !(tag instanceof CompoundTag c && !(c.size() == 1 && c.contains(WRAPPER_MARKER)))) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.put(WRAPPER_MARKER, tag);
        tag = wrapper;
      }
      tag.write(out);
    }
  }

  @Override
  public byte getId() {
    return TAG_LIST;
  }

  @Override
  public TagType<ListTag> getType() {
    return TYPE;
  }

  @Override
  public ListTag copy() {
    ListTag copy = new ListTag();
    list.forEach(tag -> copy.list.add(tag.copy()));
    return copy;
  }

  @Override
  public Tag get(int index) {
    return list.get(index);
  }

  @Override
  public Tag set(int index, Tag tag) {
    return list.set(index, tag);
  }

  @Override
  public void add(int index, Tag tag) {
    list.add(index, tag);
  }

  @Override
  public Tag remove(int index) {
    return list.remove(index);
  }

  @Override
  public int size() {
    return list.size();
  }

  public CompoundTag getCompoundOrEmpty(int index) {
    return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
  }

}
