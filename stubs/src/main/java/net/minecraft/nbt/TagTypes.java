// Stand-in for Minecraft 1.21.10's TagTypes.
package net.minecraft.nbt;
import java.io.*;
import net.minecraft.nbt.StreamTagVisitor.ValueResult;
public class TagTypes {
  private static final int[] FIXED_SIZE = {0, 1, 2, 4, 8, 4, 8};
  public static TagType<?> getType(int id) {
    return switch (id) {
      case 0 -> EndTag.TYPE; case 1 -> ByteTag.TYPE; case 2 -> ShortTag.TYPE; case 3 -> IntTag.TYPE;
      case 4 -> LongTag.TYPE; case 5 -> FloatTag.TYPE; case 6 -> DoubleTag.TYPE; case 7 -> ByteArrayTag.TYPE;
      case 8 -> StringTag.TYPE; case 9 -> ListTag.TYPE; case 10 -> CompoundTag.TYPE; case 11 -> IntArrayTag.TYPE;
      case 12 -> LongArrayTag.TYPE;
      // An unknown id throws here at lookup, while Minecraft returns a placeholder type whose load
      // throws IOException.
      default -> throw new IllegalArgumentException("Invalid tag id: " + id);
    };
  }
  static ValueResult parseCompound(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
    accounter.pushDepth();
    try {
      byte id;
      entries:
      while ((id = in.readByte()) != 0) {
        TagType<?> type = getType(id);
        switch (visitor.visitEntry(type, in.readUTF())) {
          case HALT: return ValueResult.HALT;
          case BREAK: skip(in, id, accounter); break entries;
          case SKIP: skip(in, id, accounter); break;
          default:
            ValueResult result = type.parse(in, visitor, accounter);
            if (result == ValueResult.HALT) return result;
            if (result == ValueResult.BREAK) break entries;
        }
      }
      if (id != 0) skip(in, Tag.TAG_COMPOUND, accounter);
      return visitor.visitContainerEnd();
    } finally {
      accounter.popDepth();
    }
  }
  static void skip(DataInput in, int id, NbtAccounter accounter) throws IOException {
    switch (id) {
      case 7 -> skipFully(in, in.readInt());
      case 8 -> skipFully(in, in.readUnsignedShort());
      case 11 -> skipFully(in, 4L * in.readInt());
      case 12 -> skipFully(in, 8L * in.readInt());
      case 9 -> {
        int element = in.readByte(), size = in.readInt();
        accounter.pushDepth();
        if (element < FIXED_SIZE.length) skipFully(in, (long) FIXED_SIZE[element] * size);
        else for (int i = 0; i < size; i++) skip(in, element, accounter);
        accounter.popDepth();
      }
      case 10 -> {
        accounter.pushDepth();
        for (byte entry; (entry = in.readByte()) != 0; skip(in, entry, accounter)) skipFully(in, in.readUnsignedShort());
        accounter.popDepth();
      }
      default -> skipFully(in, FIXED_SIZE[id]);
    }
  }
  private static void skipFully(DataInput in, long n) throws IOException {
    for (int skipped; n > 0; n -= skipped) {
      if ((skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE))) <= 0) {
        in.readByte();
        skipped = 1;
      }
    }
  }
}
