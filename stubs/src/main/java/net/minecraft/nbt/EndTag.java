// Stand-in for Minecraft 1.21.10's EndTag.
package net.minecraft.nbt;
import java.io.*;
public final class EndTag implements Tag {
  public static final EndTag INSTANCE = new EndTag();
  public static final TagType<EndTag> TYPE = (in, accounter) -> INSTANCE;
  public void write(DataOutput out) {}
  public byte getId() { return 0; }
}
