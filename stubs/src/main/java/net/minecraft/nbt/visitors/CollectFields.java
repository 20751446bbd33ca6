// Stand-in for Minecraft 1.21.10's CollectFields.
package net.minecraft.nbt.visitors;
import java.util.*;
import net.minecraft.nbt.*;
public class CollectFields implements StreamTagVisitor {
  private final List<FieldSelector> selectors;
  private final Deque<CompoundTag> stack = new ArrayDeque<>();
  private final List<String> path = new ArrayList<>();
  private int fieldsToGetCount;
  // depth inside a selected compound, kept whole
  private int whole;
  private CompoundTag result;
  private String entry;
  public CollectFields(FieldSelector... selectors) { this.selectors = List.of(selectors); this.fieldsToGetCount = selectors.length; }
  public Tag getResult() { return result; }
  public ValueResult visitRootEntry(TagType<?> type) {
    if (type != CompoundTag.TYPE) return ValueResult.HALT;
    stack.push(result = new CompoundTag());
    return ValueResult.CONTINUE;
  }
  public EntryResult visitEntry(TagType<?> type, String name) {
    boolean compound = type == CompoundTag.TYPE;
    if (whole == 0) {
      if (fieldsToGetCount <= 0) return EntryResult.HALT;
      boolean selected = false, parent = false;
      int depth = path.size();
      for (FieldSelector s : selectors) {
        if (s.path().equals(path)) selected |= s.name().equals(name) && s.type() == type;
        else parent |= compound && s.path().size() > depth && s.path().subList(0, depth).equals(path) && s.path().get(depth).equals(name);
      }
      if (selected) fieldsToGetCount--;
      else if (!parent) return EntryResult.SKIP;
      if (compound && selected) whole = 1;
      else if (compound) path.add(name);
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
  public ValueResult visit(Tag value) { stack.element().put(entry, value); return ValueResult.CONTINUE; }
  public ValueResult visitContainerEnd() {
    stack.pop();
    if (whole > 0) whole--;
    else if (!path.isEmpty()) path.remove(path.size() - 1);
    return ValueResult.CONTINUE;
  }
}
