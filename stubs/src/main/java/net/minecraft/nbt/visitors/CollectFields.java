// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.visitors.CollectFields: while NBT is parsed, keeps
// only the selected fields (and the compounds leading to them), skipping the rest unread.
package net.minecraft.nbt.visitors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagType;

public class CollectFields implements StreamTagVisitor {
  private final List<FieldSelector> selectors;
  private final Deque<CompoundTag> stack = new ArrayDeque<>();
  private final List<String> path = new ArrayList<>();
  private int fieldsToGetCount;
  // Depth inside a selected compound, which is kept whole.
  private int whole;
  private CompoundTag result;
  private String entry;

  public CollectFields(FieldSelector... selectors) {
    this.selectors = List.of(selectors);
    this.fieldsToGetCount = selectors.length;
  }

  public Tag getResult() {
    return result;
  }

  @Override
  public ValueResult visitRootEntry(TagType<?> type) {
    if (type != CompoundTag.TYPE) {
      return ValueResult.HALT;
    }
    result = new CompoundTag();
    stack.push(result);
    return ValueResult.CONTINUE;
  }

  @Override
  public EntryResult visitEntry(TagType<?> type, String name) {
    boolean compound = type == CompoundTag.TYPE;
    if (whole == 0) {
      if (fieldsToGetCount <= 0) {
        return EntryResult.HALT;
      }
      boolean selected = false;
      boolean parent = false;
      int depth = path.size();
      for (FieldSelector s : selectors) {
        if (s.path().equals(path)) {
          selected |= s.name().equals(name) && s.type() == type;
        } else if (compound && s.path().size() > depth && s.path().subList(0, depth).equals(path)
            && s.path().get(depth).equals(name)) {
          parent = true;
        }
      }
      if (selected) {
        fieldsToGetCount--;
      } else if (!parent) {
        return EntryResult.SKIP;
      }
      if (compound) {
        if (selected) {
          whole = 1;
        } else {
          path.add(name);
        }
      }
    } else if (compound) {
      whole++;
    }
    entry = name;
    if (compound) {
      CompoundTag child = new CompoundTag();
      stack.element().put(name, child);
      stack.push(child);
    }
    return EntryResult.ENTER;
  }

  @Override
  public ValueResult visit(Tag value) {
    stack.element().put(entry, value);
    return ValueResult.CONTINUE;
  }

  @Override
  public ValueResult visitContainerEnd() {
    stack.pop();
    if (whole > 0) {
      whole--;
    } else if (!path.isEmpty()) {
      path.remove(path.size() - 1);
    }
    return ValueResult.CONTINUE;
  }
}
