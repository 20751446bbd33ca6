// Stand-in for Minecraft 1.21.10's StreamTagVisitor.
package net.minecraft.nbt;
public interface StreamTagVisitor {
  ValueResult visitRootEntry(TagType<?> type);
  EntryResult visitEntry(TagType<?> type, String name);
  /**
   * One visit(Tag) replaces Minecraft's per-type visits.
   */
  ValueResult visit(Tag value);
  ValueResult visitContainerEnd();
  enum ValueResult { CONTINUE, BREAK, HALT }
  enum EntryResult { ENTER, SKIP, BREAK, HALT }
}
