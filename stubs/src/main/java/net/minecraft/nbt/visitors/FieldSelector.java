// Stand-in for Minecraft 1.21.10's FieldSelector.
package net.minecraft.nbt.visitors;
import java.util.*;
import net.minecraft.nbt.*;
public record FieldSelector(List<String> path, TagType<?> type, String name) {
  public FieldSelector(TagType<?> type, String name) { this(List.of(), type, name); }
  public FieldSelector(String parent, TagType<?> type, String name) { this(List.of(parent), type, name); }
}
