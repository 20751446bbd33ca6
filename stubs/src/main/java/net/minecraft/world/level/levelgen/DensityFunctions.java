// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.DensityFunctions.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;

public final class DensityFunctions {
    private DensityFunctions() {
    }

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

    public static DensityFunction rangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
                                              DensityFunction whenInRange, DensityFunction whenOutOfRange) {
        return new RangeChoice(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public static DensityFunction noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) {
        return new Noise(noise, xzScale, yScale);
    }

    /** Fills arrays point by point (Minecraft's types fill some arrays faster, to the same values). */
    interface PointFilled extends DensityFunction {
        default void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }
    }

    interface PureTransformer extends PointFilled {
        DensityFunction input();

        double transform(double value);

        default double compute(FunctionContext context) { return transform(input().compute(context)); }
    }

    public record Constant(double value) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("constant");
        public double compute(FunctionContext context) { return value; }
        public double minValue() { return value; }
        public double maxValue() { return value; }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    /** Two functions combined; an add or mul with a constant side becomes a MulOrAdd instead. */
    record Ap2(Type type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue)
            implements PointFilled {
        static DensityFunction create(Type type, DensityFunction a, DensityFunction b) {
            double a0 = a.minValue(), a1 = a.maxValue(), b0 = b.minValue(), b1 = b.maxValue();
            double p1 = a0 * b0, p2 = a0 * b1, p3 = a1 * b0, p4 = a1 * b1;
            double min = switch (type) {
                case ADD -> a0 + b0;
                case MUL -> Math.min(Math.min(p1, p2), Math.min(p3, p4));
                case MIN -> Math.min(a0, b0);
                case MAX -> Math.max(a0, b0);
            };
            double max = switch (type) {
                case ADD -> a1 + b1;
                case MUL -> Math.max(Math.max(p1, p2), Math.max(p3, p4));
                case MIN -> Math.min(a1, b1);
                case MAX -> Math.max(a1, b1);
            };
            if (type == Type.ADD || type == Type.MUL) {
                if (a instanceof Constant c) return new MulOrAdd(type, b, min, max, c.value());
                if (b instanceof Constant c) return new MulOrAdd(type, a, min, max, c.value());
            }
            return new Ap2(type, a, b, min, max);
        }

        public double compute(FunctionContext context) {
            double d = argument1.compute(context);
            return switch (type) {
                case ADD -> d + argument2.compute(context);
                case MUL -> d == 0.0 ? 0.0 : d * argument2.compute(context);
                case MIN -> d < argument2.minValue() ? d : Math.min(d, argument2.compute(context));
                case MAX -> d > argument2.maxValue() ? d : Math.max(d, argument2.compute(context));
            };
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(create(type, argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }

        public KeyDispatchDataCodec<DensityFunction> codec() { return type.codec; }

        enum Type {
            ADD, MUL, MIN, MAX;

            final KeyDispatchDataCodec<DensityFunction> codec = KeyDispatchDataCodec.of(name().toLowerCase());
        }
    }

    /** An add or mul of a function and a constant; its codec is the operation's, shared with Ap2. */
    record MulOrAdd(Ap2.Type type, DensityFunction input, double minValue, double maxValue, double argument)
            implements PureTransformer {
        public double transform(double value) { return type == Ap2.Type.MUL ? value * argument : value + argument; }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(Ap2.create(type, input.mapAll(visitor), new Constant(argument))); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return type.codec; }
    }

    public record Mapped(Type type, DensityFunction input, double minValue, double maxValue) implements PureTransformer {
        static Mapped create(Type type, DensityFunction input) {
            double a = input.minValue(), b = input.maxValue(), ta = transform(type, a), tb = transform(type, b);
            if (type == Type.ABS || type == Type.SQUARE) {
                return new Mapped(type, input, a >= 0.0 ? ta : b <= 0.0 ? tb : 0.0, Math.max(ta, tb));
            }
            return new Mapped(type, input, ta, tb);
        }

        static double transform(Type type, double d) {
            double e = Mth.clamp(d, -1.0, 1.0);
            return switch (type) {
                case ABS -> Math.abs(d);
                case SQUARE -> d * d;
                case CUBE -> d * d * d;
                case HALF_NEGATIVE -> d > 0.0 ? d : d * 0.5;
                case QUARTER_NEGATIVE -> d > 0.0 ? d : d * 0.25;
                case SQUEEZE -> e / 2.0 - e * e * e / 24.0;
            };
        }

        public double transform(double value) { return transform(type, value); }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(create(type, input.mapAll(visitor))); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return type.codec; }

        public enum Type {
            ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE;

            final KeyDispatchDataCodec<DensityFunction> codec = KeyDispatchDataCodec.of(name().toLowerCase());
        }
    }

    protected record Clamp(DensityFunction input, double minValue, double maxValue) implements PureTransformer {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("clamp");
        public double transform(double value) { return Mth.clamp(value, minValue, maxValue); }
        public DensityFunction mapAll(Visitor visitor) { return new Clamp(input.mapAll(visitor), minValue, maxValue); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
                       DensityFunction whenInRange, DensityFunction whenOutOfRange) implements PointFilled {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("range_choice");

        public double compute(FunctionContext context) {
            double d = input.compute(context);
            return (d >= minInclusive && d < maxExclusive ? whenInRange : whenOutOfRange).compute(context);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive,
                    whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
        }

        public double minValue() { return Math.min(whenInRange.minValue(), whenOutOfRange.minValue()); }
        public double maxValue() { return Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue()); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("y_clamped_gradient");
        public double compute(FunctionContext c) { return Mth.clampedMap(c.blockY(), fromY, toY, fromValue, toValue); }
        public double minValue() { return Math.min(fromValue, toValue); }
        public double maxValue() { return Math.max(fromValue, toValue); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    record BlendDensity(DensityFunction input) implements PointFilled {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("blend_density");
        public double compute(FunctionContext c) { return c.getBlender().blendDensity(c, input.compute(c)); }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new BlendDensity(input.mapAll(visitor))); }
        public double minValue() { return Double.NEGATIVE_INFINITY; }
        public double maxValue() { return Double.POSITIVE_INFINITY; }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    protected record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements PointFilled {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("noise");

        public double compute(FunctionContext c) {
            return noise.getValue(c.blockX() * xzScale, c.blockY() * yScale, c.blockZ() * xzScale);
        }

        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale)); }
        public double minValue() { return -maxValue(); }
        public double maxValue() { return noise.maxValue(); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();

        DensityFunction wrapped();

        default KeyDispatchDataCodec<DensityFunction> codec() { return type().codec; }
        default DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Marker(type(), wrapped().mapAll(visitor))); }
        default double minValue() { return wrapped().minValue(); }
        default double maxValue() { return wrapped().maxValue(); }
    }

    /** Marks a function for NoiseChunk to replace by its interpolator or cache. */
    protected record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public double compute(FunctionContext context) { return wrapped.compute(context); }
        public void fillArray(double[] values, ContextProvider provider) { wrapped.fillArray(values, provider); }

        enum Type {
            Interpolated, FlatCache, Cache2D, CacheOnce;

            final KeyDispatchDataCodec<DensityFunction> codec = KeyDispatchDataCodec.of(name());
        }
    }

    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {
        KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("beardifier");

        default KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }
    }

    /** Stands for the chunk's beardifier until NoiseChunk replaces it. */
    protected enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        public double compute(FunctionContext context) { return 0.0; }
        public double minValue() { return 0.0; }
        public double maxValue() { return 0.0; }
    }

    /** A reference to another density function, followed when the router is mapped. */
    public record HolderHolder(Holder<DensityFunction> function) implements PointFilled {
        public double compute(FunctionContext context) { return function.value().compute(context); }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor)))); }
        public double minValue() { return function.value().minValue(); }
        public double maxValue() { return function.value().maxValue(); }
        public KeyDispatchDataCodec<DensityFunction> codec() { throw new UnsupportedOperationException("Calling .codec() on HolderHolder"); }
    }

    /** A piecewise linear spline over one coordinate (Minecraft's is cubic and can nest). */
    public record Spline(Coordinate coordinate, double[] locations, double[] values) implements PointFilled {
        static final KeyDispatchDataCodec<DensityFunction> CODEC = KeyDispatchDataCodec.of("spline");

        public double compute(FunctionContext context) {
            double x = coordinate.function().value().compute(context);
            int i = 0;
            while (i < locations.length && locations[i] <= x) i++;
            if (i == 0 || i == locations.length) return values[Math.max(0, i - 1)];
            return Mth.lerp(Mth.inverseLerp(x, locations[i - 1], locations[i]), values[i - 1], values[i]);
        }

        public DensityFunction mapAll(Visitor visitor) {
            Coordinate c = new Coordinate(Holder.direct(coordinate.function().value().mapAll(visitor)));
            return visitor.apply(new Spline(c, locations, values));
        }

        public double minValue() { return java.util.Arrays.stream(values).min().orElse(0); }
        public double maxValue() { return java.util.Arrays.stream(values).max().orElse(0); }
        public KeyDispatchDataCodec<DensityFunction> codec() { return CODEC; }

        public record Coordinate(Holder<DensityFunction> function) {
        }
    }
}
