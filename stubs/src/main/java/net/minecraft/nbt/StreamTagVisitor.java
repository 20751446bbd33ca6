// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.StreamTagVisitor: told of NBT as it is read, it
// chooses which entries are entered and which are skipped unread.
package net.minecraft.nbt;

public interface StreamTagVisitor {
  ValueResult visitRootEntry(TagType<?> type);

  EntryResult visitEntry(TagType<?> type, String name);

  /** A value entered that is not a compound, read whole. */
  ValueResult visit(Tag value);

  ValueResult visitContainerEnd();

  enum ValueResult {
    CONTINUE, BREAK, HALT
  }

  enum EntryResult {
    ENTER, SKIP, BREAK, HALT
  }
}
