// Stand-in for Minecraft 1.21.10's PalettedContainer.
package net.minecraft.world.level.chunk;
import com.mojang.serialization.*;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import net.minecraft.util.*;
public class PalettedContainer<T> implements PaletteResize<T> {
  private final Strategy<T> strategy;
  private volatile Data<T> data;
  record Data<T>(BitStorage storage, Palette<T> palette) {}
  public PalettedContainer(T value, Strategy<T> strategy) {
    this.strategy = strategy;
    data = new Data<>(new ZeroBitStorage(strategy.entryCount()), new SingleValuePalette<>(value));
  }
  public int onResize(int bits, T added) {
    Data<T> old = data;
    int storageBits = strategy.storageBits(bits), size = strategy.entryCount();
    Data<T> grown = new Data<>(new SimpleBitStorage(storageBits, size), strategy.createPalette(storageBits, List.of()));
    for (int i = 0; i < size; i++) grown.storage.set(i, grown.palette.idFor(old.palette.valueFor(old.storage.get(i)), this));
    data = grown;
    return grown.palette.idFor(added, this);
  }
  public T get(int x, int y, int z) { return get(strategy.getIndex(x, y, z)); }
  private T get(int index) { Data<T> d = data; return d.palette.valueFor(d.storage.get(index)); }
  /**
   * Guarded by synchronized here; Minecraft instead wraps writes in a ThreadingDetector, which
   * reports access from two threads at once as an error.
   */
  public synchronized T getAndSet(int x, int y, int z, T value) { return getAndSetUnchecked(x, y, z, value); }
  public T getAndSetUnchecked(int x, int y, int z, T value) { return set(strategy.getIndex(x, y, z), value); }
  private T set(int index, T value) { int id = data.palette.idFor(value, this); return data.palette.valueFor(data.storage.getAndSet(index, id)); }
  public synchronized void set(int x, int y, int z, T value) { getAndSetUnchecked(x, y, z, value); }
  public void getAll(Consumer<T> consumer) { for (int i = 0; i < strategy.entryCount(); i++) consumer.accept(get(i)); }
  public PalettedContainer<T> copy() {
    PalettedContainer<T> copy = new PalettedContainer<>(null, strategy);
    copy.data = new Data<>(data.storage.copy(), data.palette.copy());
    return copy;
  }
  private static int bits(int size) { return Math.max(4, 32 - Integer.numberOfLeadingZeros(size - 1)); }
  public static <T> Codec<PalettedContainer<T>> codecRW(Codec<T> codec, Strategy<T> strategy, T defaultValue) {
    return new Codec<>() {
      public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
        Map<T, Integer> ids = new IdentityHashMap<>();
        List<O> palette = new ArrayList<>();
        int[] local = new int[strategy.entryCount()];
        for (int i = 0; i < local.length; i++) local[i] = ids.computeIfAbsent(container.get(i), value -> { palette.add(codec.encodeStart(ops, value).getOrThrow()); return palette.size() - 1; });
        Map<O, O> map = new LinkedHashMap<>();
        map.put(ops.createString("palette"), ops.createList(palette.stream()));
        if (palette.size() > 1) {
          SimpleBitStorage storage = new SimpleBitStorage(bits(palette.size()), local.length);
          for (int i = 0; i < local.length; i++) storage.set(i, local[i]);
          map.put(ops.createString("data"), ops.createLongList(LongStream.of(storage.getRaw())));
        }
        return DataResult.success(ops.createMap(map));
      }
      public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
        List<T> values = new ArrayList<>();
        for (O entry : ops.get(input, "palette").flatMap(ops::getStream).map(Stream::toList).result().orElse(List.of())) {
          DataResult<T> value = codec.parse(ops, entry);
          if (value.isError()) return DataResult.error(() -> value.error().orElse(""));
          values.add(value.getOrThrow());
        }
        PalettedContainer<T> container = new PalettedContainer<>(values.isEmpty() ? defaultValue : values.get(0), strategy);
        if (values.size() < 2) return DataResult.success(container);
        long[] packed = ops.get(input, "data").flatMap(ops::getLongStream).map(LongStream::toArray).result().orElse(null);
        if (packed == null) return DataResult.error(() -> "Missing values for non-zero storage");
        try {
          SimpleBitStorage storage = new SimpleBitStorage(bits(values.size()), strategy.entryCount(), packed);
          for (int i = 0; i < storage.getSize(); i++) container.set(i, values.get(storage.get(i)));
          return DataResult.success(container);
        } catch (RuntimeException e) { return DataResult.error(() -> "Invalid packed ids: " + e.getMessage()); }
      }
    };
  }
}
