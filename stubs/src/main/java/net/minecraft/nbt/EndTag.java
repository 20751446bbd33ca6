// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.EndTag: the end of a compound, or an empty list's type.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
  public static final EndTag INSTANCE = new EndTag();
  public static final TagType<EndTag> TYPE = TagTypes.of(0, "END", (in, accounter) -> INSTANCE);

  private EndTag() {
  }

  @Override
  public void write(DataOutput out) {
  }

  @Override
  public byte getId() {
    return TAG_END;
  }

  @Override
  public TagType<EndTag> getType() {
    return TYPE;
  }

  @Override
  public EndTag copy() {
    return this;
  }
}
