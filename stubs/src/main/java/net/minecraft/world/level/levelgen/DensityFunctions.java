// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.DensityFunctions.
package net.minecraft.world.level.levelgen;

import static net.minecraft.util.KeyDispatchDataCodec.of;

import java.util.Arrays;
import net.minecraft.core.Holder;
import net.minecraft.util.*;
import net.minecraft.world.level.levelgen.DensityFunction.*;

public final class DensityFunctions {
  static final KeyDispatchDataCodec<DensityFunction> CONSTANT = of("constant"), CLAMP = of("clamp"), RANGE_CHOICE = of("range_choice"),
      Y_CLAMPED_GRADIENT = of("y_clamped_gradient"), BLEND_DENSITY = of("blend_density"), NOISE = of("noise"), SPLINE = of("spline");
  public static DensityFunction constant(double value) { return new Constant(value); }
  public static DensityFunction add(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.ADD, a, b); }
  public static DensityFunction mul(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.MUL, a, b); }
  public static DensityFunction min(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.MIN, a, b); }
  public static DensityFunction max(DensityFunction a, DensityFunction b) { return Ap2.create(Ap2.Type.MAX, a, b); }
  public static DensityFunction map(DensityFunction input, Mapped.Type type) { return Mapped.create(type, input); }
  public static DensityFunction blendDensity(DensityFunction input) { return new BlendDensity(input); }
  public static DensityFunction interpolated(DensityFunction f) { return new Marker(Marker.Type.Interpolated, f); }
  public static DensityFunction flatCache(DensityFunction f) { return new Marker(Marker.Type.FlatCache, f); }
  public static DensityFunction cache2d(DensityFunction f) { return new Marker(Marker.Type.Cache2D, f); }
  public static DensityFunction cacheOnce(DensityFunction f) { return new Marker(Marker.Type.CacheOnce, f); }
  public static DensityFunction rangeChoice(DensityFunction input, double minInclusive, double maxExclusive, DensityFunction whenInRange, DensityFunction whenOutOfRange) {
    return new RangeChoice(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange);
  }
  public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) { return new YClampedGradient(fromY, toY, fromValue, toValue); }
  public static DensityFunction noise(NoiseHolder noise, double xzScale, double yScale) { return new Noise(noise, xzScale, yScale); }
  interface PureTransformer extends SimpleFunction {
    DensityFunction input();
    double transform(double value);
    default double compute(FunctionContext context) { return transform(input().compute(context)); }
  }
  public record Constant(double value) implements SimpleFunction {
    public double compute(FunctionContext context) { return value; }
    public double minValue() { return value; }
    public double maxValue() { return value; }
    public KeyDispatchDataCodec<DensityFunction> codec() { return CONSTANT; }
  }
  // An add or mul with a constant side becomes a MulOrAdd, sharing the operation's codec.
  record Ap2(Type type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue) implements SimpleFunction {
    static DensityFunction create(Type type, DensityFunction a, DensityFunction b) {
      double p1 = type.apply(a.minValue(), b.minValue()), p2 = type.apply(a.minValue(), b.maxValue());
      double p3 = type.apply(a.maxValue(), b.minValue()), p4 = type.apply(a.maxValue(), b.maxValue());
      double min = Math.min(Math.min(p1, p2), Math.min(p3, p4)), max = Math.max(Math.max(p1, p2), Math.max(p3, p4));
      if (type.ordinal() < 2 && a instanceof Constant c) return new MulOrAdd(type, b, min, max, c.value());
      if (type.ordinal() < 2 && b instanceof Constant c) return new MulOrAdd(type, a, min, max, c.value());
      return new Ap2(type, a, b, min, max);
    }
    public double compute(FunctionContext context) { return type.apply(argument1.compute(context), argument2.compute(context)); }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(create(type, argument1.mapAll(visitor), argument2.mapAll(visitor))); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return type.codec; }
    enum Type {
      ADD, MUL, MIN, MAX;
      final KeyDispatchDataCodec<DensityFunction> codec = of(name().toLowerCase());
      double apply(double a, double b) {
        return switch (this) { case ADD -> a + b; case MUL -> a * b; case MIN -> Math.min(a, b); case MAX -> Math.max(a, b); };
      }
    }
  }
  record MulOrAdd(Ap2.Type type, DensityFunction input, double minValue, double maxValue, double argument) implements PureTransformer {
    public double transform(double value) { return type.apply(value, argument); }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(Ap2.create(type, input.mapAll(visitor), new Constant(argument))); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return type.codec; }
  }
  public record Mapped(Type type, DensityFunction input, double minValue, double maxValue) implements PureTransformer {
    static Mapped create(Type type, DensityFunction input) {
      double a = input.minValue(), b = input.maxValue(), ta = type.apply(a), tb = type.apply(b);
      return new Mapped(type, input, type.ordinal() < 2 && a < 0.0 && b > 0.0 ? 0.0 : Math.min(ta, tb), Math.max(ta, tb));
    }
    public double transform(double value) { return type.apply(value); }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(create(type, input.mapAll(visitor))); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return type.codec; }
    public enum Type {
      ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE;
      final KeyDispatchDataCodec<DensityFunction> codec = of(name().toLowerCase());
      double apply(double d) {
        double e = Mth.clamp(d, -1.0, 1.0);
        return switch (this) {
          case ABS -> Math.abs(d);
          case SQUARE -> d * d;
          case CUBE -> d * d * d;
          case HALF_NEGATIVE -> d > 0.0 ? d : d * 0.5;
          case QUARTER_NEGATIVE -> d > 0.0 ? d : d * 0.25;
          case SQUEEZE -> e / 2.0 - e * e * e / 24.0;
        };
      }
    }
  }
  protected record Clamp(DensityFunction input, double minValue, double maxValue) implements PureTransformer {
    public double transform(double value) { return Mth.clamp(value, minValue, maxValue); }
    public DensityFunction mapAll(Visitor visitor) { return new Clamp(input.mapAll(visitor), minValue, maxValue); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return CLAMP; }
  }
  record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive, DensityFunction whenInRange, DensityFunction whenOutOfRange) implements SimpleFunction {
    public double compute(FunctionContext context) {
      double d = input.compute(context);
      return (d >= minInclusive && d < maxExclusive ? whenInRange : whenOutOfRange).compute(context);
    }
    public DensityFunction mapAll(Visitor visitor) {
      return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive, whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
    }
    public double minValue() { return Math.min(whenInRange.minValue(), whenOutOfRange.minValue()); }
    public double maxValue() { return Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue()); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return RANGE_CHOICE; }
  }
  record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements SimpleFunction {
    public double compute(FunctionContext c) { return Mth.clampedMap(c.blockY(), fromY, toY, fromValue, toValue); }
    public double minValue() { return Math.min(fromValue, toValue); }
    public double maxValue() { return Math.max(fromValue, toValue); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return Y_CLAMPED_GRADIENT; }
  }
  record BlendDensity(DensityFunction input) implements SimpleFunction {
    public double compute(FunctionContext c) { return c.getBlender().blendDensity(c, input.compute(c)); }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new BlendDensity(input.mapAll(visitor))); }
    public double minValue() { return Double.NEGATIVE_INFINITY; }
    public double maxValue() { return Double.POSITIVE_INFINITY; }
    public KeyDispatchDataCodec<DensityFunction> codec() { return BLEND_DENSITY; }
  }
  protected record Noise(NoiseHolder noise, double xzScale, double yScale) implements SimpleFunction {
    public double compute(FunctionContext c) { return noise.getValue(c.blockX() * xzScale, c.blockY() * yScale, c.blockZ() * xzScale); }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale)); }
    public double minValue() { return -maxValue(); }
    public double maxValue() { return noise.maxValue(); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return NOISE; }
  }
  public interface MarkerOrMarked extends DensityFunction {
    Marker.Type type();
    DensityFunction wrapped();
    default KeyDispatchDataCodec<DensityFunction> codec() { return type().codec; }
    default DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Marker(type(), wrapped().mapAll(visitor))); }
    default double minValue() { return wrapped().minValue(); }
    default double maxValue() { return wrapped().maxValue(); }
  }
  protected record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
    public double compute(FunctionContext context) { return wrapped.compute(context); }
    public void fillArray(double[] values, ContextProvider provider) { wrapped.fillArray(values, provider); }
    enum Type {
      Interpolated, FlatCache, Cache2D, CacheOnce;
      /**
       * Codec keys are the constant names as spelled, such as Cache2D, while Minecraft uses
       * lower-case keys such as cache_2d and flat_cache.
       */
      final KeyDispatchDataCodec<DensityFunction> codec = of(name());
    }
  }
  public interface BeardifierOrMarker extends SimpleFunction {
    KeyDispatchDataCodec<DensityFunction> CODEC = of("beardifier");
    default KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
  }
  protected enum BeardifierMarker implements BeardifierOrMarker {
    INSTANCE;
    public double compute(FunctionContext context) { return 0.0; }
    public double minValue() { return 0.0; }
    public double maxValue() { return 0.0; }
  }
  public record HolderHolder(Holder<DensityFunction> function) implements SimpleFunction {
    public double compute(FunctionContext context) { return function.value().compute(context); }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor)))); }
    public double minValue() { return function.value().minValue(); }
    public double maxValue() { return function.value().maxValue(); }
    public KeyDispatchDataCodec<DensityFunction> codec() { throw new UnsupportedOperationException("Calling .codec() on HolderHolder"); }
  }
  public record Spline(Coordinate coordinate, double[] locations, double[] values) implements SimpleFunction {
    public double compute(FunctionContext context) {
      double x = coordinate.function().value().compute(context);
      int i = 1;
      while (i < locations.length - 1 && locations[i] < x) i++;
      // Interpolates linearly between neighbouring points and holds the end values beyond the
      // first and last location, while Minecraft's spline is cubic, using a derivative at each
      // point and extending along it past the ends.
      return Mth.clampedMap(x, locations[i - 1], locations[i], values[i - 1], values[i]);
    }
    public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Spline(new Coordinate(Holder.direct(coordinate.function().value().mapAll(visitor))), locations, values)); }
    /**
     * Bounds are just the smallest and largest point values, while Minecraft's bounds also take in
     * how far its cubic segments and end extensions can reach.
     */
    public double minValue() { return Arrays.stream(values).min().orElse(0); }
    public double maxValue() { return Arrays.stream(values).max().orElse(0); }
    public KeyDispatchDataCodec<DensityFunction> codec() { return SPLINE; }
    public record Coordinate(Holder<DensityFunction> function) {}
  }
}
