/*
 * Computes conservative lower and upper bounds for a density function over a box of blocks, so
 * callers can tell when the density is surely negative or surely positive there. compile or
 * compileAtPoint walks the function tree once and mirrors it with interval nodes; each query then
 * fills the shared Cell and asks the root node to evaluate, and each node evaluates its children
 * before combining their lo and hi. Game function kinds are told apart by comparing runtime
 * classes and codec instances against the samples built in the static fields. Instances hold
 * mutable cell, point and result state, so one instance serves one query at a time.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.Ap2Accessor;
import com.example.pregen.mixin.BeardifierAccessor;
import com.example.pregen.mixin.BlendDensityAccessor;
import com.example.pregen.mixin.Cache2DMarker;
import com.example.pregen.mixin.CacheOnceMarker;
import com.example.pregen.mixin.ClampAccessor;
import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.MappedAccessor;
import com.example.pregen.mixin.MulOrAddAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.YClampedGradientAccessor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Conservative intervals for noise-router functions.
 */
public final class DensityBounds {
    /**
     * Relative slack added to every settled bound, plus an absolute part so values near zero are
     * widened too; a low end of 2.0 becomes 2.0 - 3e-9.
     */
    private static final double ROUNDING = 1.0e-9;
    /**
     * Bounds must clear zero by this much before a decision is reported, so values within rounding
     * distance of zero stay undecided.
     */
    public static final double DECISION_MARGIN = 1.0e-6;
    /**
     * Counts the Beard nodes built with at least one box.
     */
    public static final LongAdder STRUCTURE_CHUNKS = new LongAdder();
    /**
     * Interval used for BlendedNoise in point mode instead of bounding its internals.
     */
    private static final double BLENDED_NOISE_RANGE = 2.01D;
    private static final double PROBE_RANGE = 1.0e30D;

    /**
     * Codec instances taken from samples; opOf and buildNode compare a function's codec against
     * these by reference to learn which operation a shared implementation class performs.
     */
    private static final KeyDispatchDataCodec<?> ADD = DensityFunctions.add(
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        DensityFunctions.yClampedGradient(0, 1, 1.0D, 0.0D)
    ).codec();
    private static final KeyDispatchDataCodec<?> MUL = DensityFunctions.mul(
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        DensityFunctions.yClampedGradient(0, 1, 1.0D, 0.0D)
    ).codec();
    private static final KeyDispatchDataCodec<?> MIN = DensityFunctions.min(
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        DensityFunctions.yClampedGradient(0, 1, 1.0D, 0.0D)
    ).codec();
    private static final KeyDispatchDataCodec<?> MAX = DensityFunctions.max(
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        DensityFunctions.yClampedGradient(0, 1, 1.0D, 0.0D)
    ).codec();
    private static final KeyDispatchDataCodec<?> ABS =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).abs().codec();
    private static final KeyDispatchDataCodec<?> SQUARE =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).square().codec();
    private static final KeyDispatchDataCodec<?> CUBE =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).cube().codec();
    private static final KeyDispatchDataCodec<?> HALF_NEGATIVE =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).halfNegative().codec();
    private static final KeyDispatchDataCodec<?> QUARTER_NEGATIVE =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).quarterNegative().codec();
    private static final KeyDispatchDataCodec<?> SQUEEZE =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).squeeze().codec();

    /**
     * Runtime classes of the game's density implementations, captured from samples and compared
     * with == in buildNode.
     */
    private static final Class<?> AP2 = DensityFunctions.add(
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        DensityFunctions.yClampedGradient(0, 1, 1.0D, 0.0D)
    ).getClass();
    /**
     * Sample with a constant operand, giving the class that buildNode reads through
     * MulOrAddAccessor as an input combined with a scalar.
     */
    private static final Class<?> MUL_OR_ADD = DensityFunctions.mul(
        DensityFunctions.constant(2.0D),
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D)
    ).getClass();
    private static final Class<?> MAPPED =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).abs().getClass();
    private static final Class<?> CLAMP =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).clamp(0.0D, 1.0D).getClass();
    private static final Class<?> RANGE_CHOICE = DensityFunctions.rangeChoice(
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        0.0D,
        1.0D,
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D),
        DensityFunctions.yClampedGradient(0, 1, 1.0D, 0.0D)
    ).getClass();
    private static final Class<?> CONSTANT = DensityFunctions.constant(1.0D).getClass();
    private static final Class<?> Y_GRADIENT =
        DensityFunctions.yClampedGradient(0, 1, 0.0D, 1.0D).getClass();

    /**
     * Block box being bounded, inclusive on both ends, plus the slice indexes that Interpolated
     * reads and a pass number that Shared nodes compare against.
     */
    static final class Cell {
        int cellY;
        int cellZ;
        int minX;
        int maxX;
        int minY;
        int maxY;
        int minZ;
        int maxZ;
        /**
         * upperOver increments this so each Shared node recomputes once per query and reuses the
         * result when reached again in the same query.
         */
        int pass;
    }

    /**
     * Interval node; after eval, lo and hi must enclose every value the mirrored function can take
     * in the cell.
     */
    private abstract static class Node {
        double lo;
        double hi;

        abstract void eval(Cell cell);

        boolean constant() {
            return false;
        }

        final void unknown() {
            lo = Double.NEGATIVE_INFINITY;
            hi = Double.POSITIVE_INFINITY;
        }

        /**
         * Rejects reversed, infinite or NaN ends (a NaN fails low <= high), which fall back to the
         * unknown interval.
         */
        final void settle(double low, double high) {
            if (low <= high && !Double.isInfinite(low) && !Double.isInfinite(high)) {
                lo = low - ROUNDING * (Math.abs(low) + 1.0D);
                hi = high + ROUNDING * (Math.abs(high) + 1.0D);
                return;
            }
            unknown();
        }
    }

    /**
     * Cell-independent interval, so eval does nothing and constant() reports true; unlike settle,
     * no slack is added.
     */
    private static final class Fixed extends Node {
        Fixed(double low, double high) {
            if (low <= high && !Double.isInfinite(low) && !Double.isInfinite(high)) {
                lo = low;
                hi = high;
                return;
            }
            unknown();
        }

        @Override
        void eval(Cell cell) {
        }

        @Override
        boolean constant() {
            return true;
        }
    }

    /**
     * Node for a cache-once function that occurs several times in the tree; the wrapped subtree
     * runs once per pass and later visits copy its result.
     */
    private static final class Shared extends Node {
        private final Node function;
        private int pass = -1;

        Shared(Node function) {
            this.function = function;
        }

        @Override
        void eval(Cell cell) {
            if (pass == cell.pass) {
                return;
            }
            function.eval(cell);
            lo = function.lo;
            hi = function.hi;
            pass = cell.pass;
        }

        @Override
        boolean constant() {
            return function.constant();
        }
    }

    /**
     * Mutable evaluation context whose coordinates upperOver sets before Exact nodes compute.
     */
    static class Point implements DensityFunction.FunctionContext {
        int x;
        int y;
        int z;

        @Override
        public int blockX() {
            return x;
        }

        @Override
        public int blockY() {
            return y;
        }

        @Override
        public int blockZ() {
            return z;
        }
    }

    /**
     * Working state for one compile; a non-null point selects point mode.
     */
    private static final class Build {
        Point point;
        final List<Interpolated> interpolated = new ArrayList<>();
        /**
         * Keyed by identity so the same cache wrapper found on several paths maps to a single
         * Shared node.
         */
        final Map<DensityFunction, Node> shared = new IdentityHashMap<>();
        /**
         * All-zero cell used only to fold constant subtrees, whose results do not depend on the
         * cell.
         */
        final Cell scratch = new Cell();
    }

    /**
     * Evaluates the real function at the point and widens that single value, ignoring the cell
     * box.
     */
    private static final class Exact extends Node {
        private final DensityFunction function;
        private final Point point;

        Exact(DensityFunction function, Point point) {
            this.function = function;
            this.point = point;
        }

        @Override
        void eval(Cell cell) {
            double value = function.compute(point);
            settle(value, value);
        }
    }

    /**
     * Bounds an interpolated function from its stored corner values. Interpolation between corners
     * never leaves their minimum and maximum, so the eight corners of the cell bound the whole
     * cell.
     */
    private static final class Interpolated extends Node {
        private final NoiseInterpolatorAccessor interpolator;
        /**
         * While true, eval keeps the lo and hi that nonPositiveWhenAtMost wrote instead of reading
         * the slices.
         */
        boolean forced;

        Interpolated(NoiseChunk.NoiseInterpolator interpolator) {
            // Cast through Object because the accessor interface is applied to the game class and
            // is not visible on it at compile time.
            this.interpolator = (NoiseInterpolatorAccessor) (Object) interpolator;
        }

        @Override
        void eval(Cell cell) {
            if (forced) {
                return;
            }
            double[][] slice0 = interpolator.pregen$getSlice0();
            double[][] slice1 = interpolator.pregen$getSlice1();
            int y = cell.cellY;
            int z = cell.cellZ;
            // Slices are indexed [z][y]; cellZ and cellY plus one pick the far corners, so they
            // must be below the last index.
            double[] a = slice0[z];
            double[] b = slice0[z + 1];
            double[] c = slice1[z];
            double[] d = slice1[z + 1];
            double low = Math.min(
                Math.min(Math.min(a[y], a[y + 1]), Math.min(b[y], b[y + 1])),
                Math.min(Math.min(c[y], c[y + 1]), Math.min(d[y], d[y + 1]))
            );
            double high = Math.max(
                Math.max(Math.max(a[y], a[y + 1]), Math.max(b[y], b[y + 1])),
                Math.max(Math.max(c[y], c[y + 1]), Math.max(d[y], d[y + 1]))
            );
            settle(low, high);
        }
    }

    /**
     * Combines two child intervals with the operation chosen by op.
     */
    private static final class Binary extends Node {
        private static final int ADD_OP = 0;
        private static final int MUL_OP = 1;
        private static final int MIN_OP = 2;
        private static final int MAX_OP = 3;
        private final int op;
        private final Node first;
        private final Node second;

        Binary(int op, Node first, Node second) {
            this.op = op;
            this.first = first;
            this.second = second;
        }

        @Override
        void eval(Cell cell) {
            first.eval(cell);
            second.eval(cell);
            double a = first.lo;
            double b = first.hi;
            double c = second.lo;
            double d = second.hi;
            switch (op) {
                case ADD_OP -> settle(a + c, b + d);
                // The product range lies among the four corner products; [-1, 2] times [3, 4]
                // gives -3, -4, 6 and 8, hence [-4, 8].
                case MUL_OP -> {
                    double p1 = a * c;
                    double p2 = a * d;
                    double p3 = b * c;
                    double p4 = b * d;
                    settle(
                        Math.min(Math.min(p1, p2), Math.min(p3, p4)),
                        Math.max(Math.max(p1, p2), Math.max(p3, p4))
                    );
                }
                case MIN_OP -> settle(Math.min(a, c), Math.min(b, d));
                default -> settle(Math.max(a, c), Math.max(b, d));
            }
        }

        @Override
        boolean constant() {
            return first.constant() && second.constant();
        }
    }

    /**
     * Applies a one-input shape function to the child interval.
     */
    private static final class Mapped extends Node {
        private static final int ABS_OP = 0;
        private static final int SQUARE_OP = 1;
        private static final int CUBE_OP = 2;
        private static final int HALF_NEGATIVE_OP = 3;
        private static final int QUARTER_NEGATIVE_OP = 4;
        private static final int SQUEEZE_OP = 5;
        private final int op;
        private final Node input;

        Mapped(int op, Node input) {
            this.op = op;
            this.input = input;
        }

        private static double transform(int op, double d) {
            return switch (op) {
                case ABS_OP -> Math.abs(d);
                case SQUARE_OP -> d * d;
                case CUBE_OP -> d * d * d;
                case HALF_NEGATIVE_OP -> d > 0.0D ? d : d * 0.5D;
                case QUARTER_NEGATIVE_OP -> d > 0.0D ? d : d * 0.25D;
                // Squeeze clamps to [-1, 1] first, so an unknown input still yields a finite
                // result of about plus or minus 0.458.
                default -> {
                    double e = Mth.clamp(d, -1.0D, 1.0D);
                    yield e / 2.0D - e * e * e / 24.0D;
                }
            };
        }

        @Override
        void eval(Cell cell) {
            input.eval(cell);
            double a = input.lo;
            double b = input.hi;
            // Abs and square fall and then rise, so the minimum is 0 when the interval spans zero;
            // squaring [-3, 2] gives low 0 and high max(9, 4) = 9.
            if (op == ABS_OP || op == SQUARE_OP) {
                double low = a >= 0.0D ? transform(op, a)
                    : b <= 0.0D ? transform(op, b) : 0.0D;
                settle(low, Math.max(transform(op, a), transform(op, b)));
                return;
            }
            // The remaining shapes never decrease, so mapping the two ends is enough.
            settle(transform(op, a), transform(op, b));
        }

        @Override
        boolean constant() {
            return input.constant();
        }
    }

    /**
     * Clamping is monotone, so clamping both ends bounds the result, and an unknown input still
     * yields [min, max].
     */
    private static final class Clamp extends Node {
        private final Node input;
        private final double min;
        private final double max;

        Clamp(Node input, double min, double max) {
            this.input = input;
            this.min = min;
            this.max = max;
        }

        @Override
        void eval(Cell cell) {
            input.eval(cell);
            settle(Mth.clamp(input.lo, min, max), Mth.clamp(input.hi, min, max));
        }

        @Override
        boolean constant() {
            return input.constant();
        }
    }

    /**
     * Chooses a branch by where the input interval lies relative to [minInclusive, maxExclusive).
     */
    private static final class RangeChoice extends Node {
        private final Node input;
        private final double minInclusive;
        private final double maxExclusive;
        private final Node inRange;
        private final Node outOfRange;

        RangeChoice(
            Node input,
            double minInclusive,
            double maxExclusive,
            Node inRange,
            Node outOfRange
        ) {
            this.input = input;
            this.minInclusive = minInclusive;
            this.maxExclusive = maxExclusive;
            this.inRange = inRange;
            this.outOfRange = outOfRange;
        }

        @Override
        void eval(Cell cell) {
            input.eval(cell);
            // Input entirely inside the range, such as [0.2, 0.4] against [0, 0.5): only the
            // in-range branch can be taken, and its bounds are copied without further slack.
            if (input.lo >= minInclusive && input.hi < maxExclusive) {
                inRange.eval(cell);
                lo = inRange.lo;
                hi = inRange.hi;
                return;
            }
            // Input entirely below or at or above the range: only the other branch can be taken.
            if (input.hi < minInclusive || input.lo >= maxExclusive) {
                outOfRange.eval(cell);
                lo = outOfRange.lo;
                hi = outOfRange.hi;
                return;
            }
            // Input straddles a boundary, so either branch may apply and their union is used.
            inRange.eval(cell);
            outOfRange.eval(cell);
            settle(Math.min(inRange.lo, outOfRange.lo), Math.max(inRange.hi, outOfRange.hi));
        }

        @Override
        boolean constant() {
            return input.constant() && inRange.constant() && outOfRange.constant();
        }
    }

    /**
     * Bounds a clamped linear Y gradient from the cell's lowest and highest block Y. The map is
     * monotone in Y, so the two ends suffice; from 0 to 100 with values 1 to -1, Y 40 to 47 gives
     * 0.2 and 0.06, hence [0.06, 0.2].
     */
    private static final class YGradient extends Node {
        private final int fromY;
        private final int toY;
        private final double fromValue;
        private final double toValue;

        YGradient(YClampedGradientAccessor gradient) {
            fromY = gradient.pregen$getFromY();
            toY = gradient.pregen$getToY();
            fromValue = gradient.pregen$getFromValue();
            toValue = gradient.pregen$getToValue();
        }

        @Override
        void eval(Cell cell) {
            double bottom = Mth.clampedMap(cell.minY, fromY, toY, fromValue, toValue);
            double top = Mth.clampedMap(cell.maxY, fromY, toY, fromValue, toValue);
            settle(Math.min(bottom, top), Math.max(bottom, top));
        }
    }

    /**
     * Bounds the structure terrain adjustment as exactly zero away from structures and unknown
     * near them.
     */
    private static final class Beard extends Node {
        /**
         * Margin in blocks added around every box before overlap tests.
         */
        private static final int REACH = 16;
        /**
         * Six ints per box: minX, maxX, minY, maxY, minZ, maxZ, already widened by REACH.
         */
        private final int[] boxes;

        Beard(int[] boxes) {
            this.boxes = boxes;
        }

        /**
         * Any overlap of the cell with a widened box makes the result unknown.
         */
        @Override
        void eval(Cell cell) {
            for (int i = 0; i < boxes.length; i += 6) {
                if (cell.maxX >= boxes[i] && cell.minX <= boxes[i + 1]
                    && cell.maxY >= boxes[i + 2] && cell.minY <= boxes[i + 3]
                    && cell.maxZ >= boxes[i + 4] && cell.minZ <= boxes[i + 5]
                ) {
                    unknown();
                    return;
                }
            }
            lo = 0.0D;
            hi = 0.0D;
        }

        /**
         * Collects boxes from the beardifier's pieces and junctions into the flat array.
         */
        static Node of(Beardifier beardifier) {
            BeardifierAccessor accessor = (BeardifierAccessor) (Object) beardifier;
            List<Integer> boxes = new ArrayList<>();
            for (Beardifier.Rigid rigid : CellBeards.pieces(accessor)) {
                // Pieces without terrain adjustment are skipped.
                if (rigid.terrainAdjustment() == TerrainAdjustment.NONE) {
                    continue;
                }
                BoundingBox box = rigid.box();
                // The Y range is stretched to include the piece's ground level, which may lie
                // below or above its box.
                int ground = box.minY() + rigid.groundLevelDelta();
                add(
                    boxes,
                    box.minX(),
                    box.maxX(),
                    Math.min(ground, box.minY()),
                    Math.max(ground, box.maxY()),
                    box.minZ(),
                    box.maxZ()
                );
            }
            // Each junction adds a single-block box at its source position and ground height,
            // widened by REACH.
            for (JigsawJunction junction : CellBeards.junctions(accessor)) {
                add(
                    boxes,
                    junction.getSourceX(),
                    junction.getSourceX(),
                    junction.getSourceGroundY(),
                    junction.getSourceGroundY(),
                    junction.getSourceZ(),
                    junction.getSourceZ()
                );
            }
            if (!boxes.isEmpty()) {
                STRUCTURE_CHUNKS.increment();
            }
            return new Beard(boxes.stream().mapToInt(Integer::intValue).toArray());
        }

        private static void add(
            List<Integer> boxes,
            int minX,
            int maxX,
            int minY,
            int maxY,
            int minZ,
            int maxZ
        ) {
            boxes.add(minX - REACH);
            boxes.add(maxX + REACH);
            boxes.add(minY - REACH);
            boxes.add(maxY + REACH);
            boxes.add(minZ - REACH);
            boxes.add(maxZ + REACH);
        }

    }

    /**
     * Root of the interval tree mirroring the compiled function.
     */
    private final Node root;
    /**
     * Every Interpolated node in the tree, for nonPositiveWhenAtMost to force.
     */
    private final List<Interpolated> interpolated;
    private final Point point;
    /**
     * Reused by every query, so calls on one instance must not overlap.
     */
    private final Cell cell = new Cell();
    /**
     * Result of the last evaluate call, read by allNonPositive, allPositive and maxAbs.
     */
    private double lo;
    private double hi;

    private DensityBounds(Node root, Build from) {
        this.root = root;
        interpolated = from.interpolated;
        point = from.point;
    }

    /**
     * Cell mode: interpolators become Interpolated nodes and no subtree is folded, so results hold
     * for a whole interpolation cell.
     */
    public static DensityBounds compile(DensityFunction density, Blender blender) {
        Build into = new Build();
        return new DensityBounds(build(density, blender, 0, into), into);
    }

    /**
     * Point mode: caches are evaluated exactly, cache-once wrappers are shared, blend wrappers are
     * bypassed, interpolators are bounded from their declared range and constant subtrees are
     * folded, so results hold for one column.
     */
    public static DensityBounds compileAtPoint(DensityFunction function) {
        Build into = new Build();
        into.point = new Point();
        return new DensityBounds(build(function, null, 0, into), into);
    }

    /**
     * Upper bound over block Y in [minY, maxY] at column (x, z).
     */
    public double upperOver(int x, int z, int minY, int maxY) {
        // Requires an instance from compileAtPoint, since point is null otherwise. Exact nodes
        // compute at Y minY only, while Y gradients use the whole minY to maxY span.
        point.x = x;
        point.y = minY;
        point.z = z;
        cell.cellY = 0;
        cell.cellZ = 0;
        cell.minX = x;
        cell.maxX = x;
        cell.minY = minY;
        cell.maxY = maxY;
        cell.minZ = z;
        cell.maxZ = z;
        cell.pass++;
        root.eval(cell);
        return root.hi;
    }

    /**
     * Tells whether the root stays below -DECISION_MARGIN whenever the given interpolator is at
     * most value and the other interpolators take any value. The given interpolator's node is
     * forced to [-1e30, value] and every other node to [-1e30, 1e30]. Returns false when the
     * interpolator is not in the tree, and the finally block always clears forced again.
     */
    public boolean nonPositiveWhenAtMost(
        NoiseChunk.NoiseInterpolator function,
        double value,
        int minY,
        int maxY
    ) {
        boolean found = false;
        for (Interpolated node : interpolated) {
            node.forced = true;
            node.lo = -PROBE_RANGE;
            if (node.interpolator == (Object) function) {
                node.hi = value;
                found = true;
            } else {
                node.hi = PROBE_RANGE;
            }
        }
        try {
            if (!found) {
                return false;
            }
            cell.cellY = 0;
            cell.cellZ = 0;
            cell.minX = 0;
            cell.maxX = 0;
            cell.minY = minY;
            cell.maxY = maxY;
            cell.minZ = 0;
            cell.maxZ = 0;
            root.eval(cell);
            return root.hi < -DECISION_MARGIN;
        } finally {
            for (Interpolated node : interpolated) {
                node.forced = false;
            }
        }
    }

    /**
     * False when the whole function folded to a constant without usable bounds.
     */
    public boolean decidable() {
        // Only a root that folded to a Fixed with an infinite lower end, the unknown interval, is
        // reported as undecidable.
        return !(root instanceof Fixed fixed)
            || (fixed.lo <= fixed.hi && !Double.isInfinite(fixed.lo));
    }

    /**
     * In point mode, subtrees reporting constant() are evaluated once with the scratch cell and
     * replaced by a Fixed carrying their result.
     */
    private static Node build(DensityFunction f, Blender blender, int depth, Build into) {
        Node node = buildNode(f, blender, depth, into);
        if (into.point != null && !(node instanceof Fixed) && node.constant()) {
            node.eval(into.scratch);
            return new Fixed(node.lo, node.hi);
        }
        return node;
    }

    private static Node buildNode(DensityFunction f, Blender blender, int depth, Build into) {
        // Limits recursion on deep trees; deeper functions use their declared range.
        if (depth > 64) {
            return generic(f);
        }
        Class<?> type = f.getClass();
        // Point-mode handling, checked before the class tests below so these kinds never reach
        // them.
        if (into.point != null) {
            if (f instanceof FlatCacheAccessor || f instanceof Cache2DMarker) {
                return new Exact(f, into.point);
            }
            // Reuses one Shared node per cache-once wrapper, so its subtree is built once and
            // evaluated once per pass.
            if (f instanceof CacheOnceMarker && f instanceof DensityFunctions.MarkerOrMarked once) {
                Node shared = into.shared.get(f);
                if (shared == null) {
                    shared = new Shared(build(once.wrapped(), blender, depth + 1, into));
                    into.shared.put(f, shared);
                }
                return shared;
            }
            if (f instanceof BlendedNoise) {
                return new Fixed(-BLENDED_NOISE_RANGE, BLENDED_NOISE_RANGE);
            }
            if (f instanceof BlendDensityAccessor blend) {
                return build(blend.pregen$getInput(), blender, depth + 1, into);
            }
            if (f instanceof NoiseChunk.NoiseInterpolator) {
                return generic(f);
            }
        }
        // Cell mode only, since point mode already returned for interpolators.
        if (f instanceof NoiseChunk.NoiseInterpolator interpolator) {
            Interpolated node = new Interpolated(interpolator);
            into.interpolated.add(node);
            return node;
        }
        if (type == CONSTANT) return new Fixed(f.minValue(), f.maxValue());
        if (type == AP2) {
            Ap2Accessor ap2 = (Ap2Accessor) f;
            // A shared implementation class serves several operations, so its codec decides which
            // one; an unrecognised codec falls back to the declared range.
            int op = opOf(f.codec());
            if (op < 0) {
                return generic(f);
            }
            return new Binary(
                op,
                build(ap2.pregen$getArgument1(), blender, depth + 1, into),
                build(ap2.pregen$getArgument2(), blender, depth + 1, into)
            );
        }
        if (type == MUL_OR_ADD) {
            MulOrAddAccessor mulOrAdd = (MulOrAddAccessor) f;
            int op = opOf(f.codec());
            if (op != Binary.ADD_OP && op != Binary.MUL_OP) {
                return generic(f);
            }
            // The scalar argument becomes a single-value interval.
            double argument = mulOrAdd.pregen$getArgument();
            return new Binary(
                op,
                build(mulOrAdd.pregen$getInput(), blender, depth + 1, into),
                new Fixed(argument, argument)
            );
        }
        // Which shape the mapped function applies is read from its codec instance.
        if (type == MAPPED) {
            KeyDispatchDataCodec<?> codec = f.codec();
            int op = codec == ABS ? Mapped.ABS_OP
                : codec == SQUARE ? Mapped.SQUARE_OP
                : codec == CUBE ? Mapped.CUBE_OP
                : codec == HALF_NEGATIVE ? Mapped.HALF_NEGATIVE_OP
                : codec == QUARTER_NEGATIVE ? Mapped.QUARTER_NEGATIVE_OP
                : codec == SQUEEZE ? Mapped.SQUEEZE_OP : -1;
            if (op < 0) {
                return generic(f);
            }
            return new Mapped(op, build(((MappedAccessor) f).pregen$getInput(), blender, depth + 1, into));
        }
        if (type == CLAMP) {
            return new Clamp(
                build(((ClampAccessor) f).pregen$getInput(), blender, depth + 1, into),
                f.minValue(),
                f.maxValue()
            );
        }
        if (type == RANGE_CHOICE) {
            RangeChoiceAccessor choice = (RangeChoiceAccessor) f;
            return new RangeChoice(
                build(choice.pregen$getInput(), blender, depth + 1, into),
                choice.pregen$getMinInclusive(),
                choice.pregen$getMaxExclusive(),
                build(choice.pregen$getWhenInRange(), blender, depth + 1, into),
                build(choice.pregen$getWhenOutOfRange(), blender, depth + 1, into)
            );
        }
        if (type == Y_GRADIENT) {
            return new YGradient((YClampedGradientAccessor) f);
        }
        // Other node kinds fall through to generic, which uses the declared minValue and maxValue.
        if (type == Beardifier.class) {
            return Beard.of((Beardifier) f);
        }
        return generic(f);
    }

    /**
     * True when density is an add whose second argument is exactly the given beardifier instance,
     * compared by reference.
     */
    public static boolean isSumWith(DensityFunction density, DensityFunction beardifier) {
        return density.getClass() == AP2
            && density.codec() == ADD
            && ((Ap2Accessor) density).pregen$getArgument2() == beardifier;
    }

    /**
     * Returns -1 for a codec that is none of the four sample codecs.
     */
    private static int opOf(KeyDispatchDataCodec<?> codec) {
        return codec == ADD ? Binary.ADD_OP : codec == MUL ? Binary.MUL_OP
            : codec == MIN ? Binary.MIN_OP : codec == MAX ? Binary.MAX_OP : -1;
    }

    private static Node generic(DensityFunction f) {
        // Functions outside the game's own package get the unknown interval, and their declared
        // range is not used.
        if (!f.getClass().getName().startsWith("net.minecraft.")) {
            return new Fixed(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        return new Fixed(f.minValue(), f.maxValue());
    }

    /**
     * Bounds the density over a cell of width by height by width blocks starting at (minX, minY,
     * minZ); cellY and cellZ index the interpolator slices. With minX 16 and width 4, the box
     * spans X 16 to 19. Results go to lo and hi for the query methods below. Requires an instance
     * from compile.
     */
    public void evaluate(
        int cellY,
        int cellZ,
        int minX,
        int minY,
        int minZ,
        int width,
        int height
    ) {
        cell.cellY = cellY;
        cell.cellZ = cellZ;
        cell.minX = minX;
        cell.maxX = minX + width - 1;
        cell.minY = minY;
        cell.maxY = minY + height - 1;
        cell.minZ = minZ;
        cell.maxZ = minZ + width - 1;
        root.eval(cell);
        lo = root.lo;
        hi = root.hi;
    }

    /**
     * True only when the last evaluated upper bound is below -DECISION_MARGIN.
     */
    public boolean allNonPositive() {
        return hi < -DECISION_MARGIN;
    }

    /**
     * Larger magnitude of the last bounds; infinite when they are unknown.
     */
    public double maxAbs() {
        return Math.max(Math.abs(lo), Math.abs(hi));
    }

    /**
     * True only when the last evaluated lower bound exceeds DECISION_MARGIN.
     */
    public boolean allPositive() {
        return lo > DECISION_MARGIN;
    }
}
