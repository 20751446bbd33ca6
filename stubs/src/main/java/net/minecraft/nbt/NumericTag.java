// Stand-in for Minecraft 1.21.10's NumericTag.
package net.minecraft.nbt;
public interface NumericTag extends Tag {
  Number box();
}
