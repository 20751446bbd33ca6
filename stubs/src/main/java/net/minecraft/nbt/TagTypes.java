// Stand-in for Minecraft 1.21.10's net.minecraft.nbt.TagTypes: the type for an id, and the shared read/skip logic.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public class TagTypes {
  private static final int[] FIXED_SIZE = {0, 1, 2, 4, 8, 4, 8};

  public static TagType<?> getType(int id) {
    return switch (id) {
      case 0 -> EndTag.TYPE;
      case 1 -> ByteTag.TYPE;
      case 2 -> ShortTag.TYPE;
      case 3 -> IntTag.TYPE;
      case 4 -> LongTag.TYPE;
      case 5 -> FloatTag.TYPE;
      case 6 -> DoubleTag.TYPE;
      case 7 -> ByteArrayTag.TYPE;
      case 8 -> StringTag.TYPE;
      case 9 -> ListTag.TYPE;
      case 10 -> CompoundTag.TYPE;
      case 11 -> IntArrayTag.TYPE;
      case 12 -> LongArrayTag.TYPE;
      default -> throw new IllegalArgumentException("Invalid tag id: " + id);
    };
  }

  interface Loader<T extends Tag> {
    T load(DataInput in, NbtAccounter accounter) throws IOException;
  }

  static <T extends Tag> TagType<T> of(int id, String name, Loader<T> loader) {
    return new Simple<>(id, name, loader);
  }

  private record Simple<T extends Tag>(int id, String name, Loader<T> loader) implements TagType<T> {
    @Override
    public T load(DataInput in, NbtAccounter accounter) throws IOException {
      return loader.load(in, accounter);
    }

    @Override
    public void skip(DataInput in, NbtAccounter accounter) throws IOException {
      TagTypes.skip(in, id, accounter);
    }

    @Override
    public StreamTagVisitor.ValueResult parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter)
        throws IOException {
      return id == Tag.TAG_COMPOUND ? parseCompound(in, visitor, accounter) : visitor.visit(load(in, accounter));
    }

    @Override
    public String getName() {
      return name;
    }
  }

  private static StreamTagVisitor.ValueResult parseCompound(DataInput in, StreamTagVisitor visitor,
      NbtAccounter accounter) throws IOException {
    accounter.pushDepth();
    try {
      byte id;
      entries:
      while ((id = in.readByte()) != 0) {
        TagType<?> type = getType(id);
        String name = in.readUTF();
        switch (visitor.visitEntry(type, name)) {
          case HALT:
            return StreamTagVisitor.ValueResult.HALT;
          case BREAK:
            type.skip(in, accounter);
            break entries;
          case SKIP:
            type.skip(in, accounter);
            break;
          default:
            StreamTagVisitor.ValueResult result = type.parse(in, visitor, accounter);
            if (result == StreamTagVisitor.ValueResult.HALT) {
              return result;
            }
            if (result == StreamTagVisitor.ValueResult.BREAK) {
              break entries;
            }
        }
      }
      if (id != 0) {
        skip(in, Tag.TAG_COMPOUND, accounter);
      }
      return visitor.visitContainerEnd();
    } finally {
      accounter.popDepth();
    }
  }

  static void skip(DataInput in, int id, NbtAccounter accounter) throws IOException {
    switch (id) {
      case Tag.TAG_BYTE_ARRAY -> skipFully(in, in.readInt());
      case Tag.TAG_STRING -> skipFully(in, in.readUnsignedShort());
      case Tag.TAG_INT_ARRAY -> skipFully(in, 4L * in.readInt());
      case Tag.TAG_LONG_ARRAY -> skipFully(in, 8L * in.readInt());
      case Tag.TAG_LIST -> {
        int element = in.readByte();
        int size = in.readInt();
        if (element < FIXED_SIZE.length) {
          skipFully(in, (long) FIXED_SIZE[element] * size);
        } else {
          accounter.pushDepth();
          for (int i = 0; i < size; i++) {
            skip(in, element, accounter);
          }
          accounter.popDepth();
        }
      }
      case Tag.TAG_COMPOUND -> {
        accounter.pushDepth();
        for (byte entry; (entry = in.readByte()) != 0; ) {
          skipFully(in, in.readUnsignedShort());
          skip(in, entry, accounter);
        }
        accounter.popDepth();
      }
      default -> skipFully(in, FIXED_SIZE[id]);
    }
  }

  private static void skipFully(DataInput in, long n) throws IOException {
    while (n > 0) {
      int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
      if (skipped <= 0) {
        in.readByte();
        skipped = 1;
      }
      n -= skipped;
    }
  }
}
