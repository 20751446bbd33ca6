package com.example.pregen.terrain;

import com.example.pregen.WorldgenCompat;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Places the surface blocks below the ground without asking the surface rules block by block. A
 * block under more than {@link #DEPTH} solid blocks of its column, above every height at which the
 * rules gave such deep blocks anything but the default block, keeps the default block. The first
 * chunks of each generator are built with the rules alone and compared with that claim; a
 * difference turns the shortcut off.
 */
public final class DeepSurface {
    /** Blocks placed, chunks shortened, chunks compared with the rules, differences found. */
    static final LongAdder[] COUNTS = {new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()};
    private static final int COMPARE = 4;
    private static final int DEPTH = 24;
    /** How far above the highest deep result seen the claim starts. */
    private static final int MARGIN = 8;
    private static final int UNKNOWN = Integer.MIN_VALUE / 2;
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private DeepSurface() {
    }

    public static long[] counts() {
        return new long[] {COUNTS[0].sum(), COUNTS[1].sum(), COUNTS[2].sum(), COUNTS[3].sum()};
    }

    /** Per surface rule set: chunks compared, the highest deep result, and whether a check failed. */
    private static final class State {
        final AtomicInteger compared = new AtomicInteger();
        volatile int highest = UNKNOWN;
        volatile boolean off;
    }

    /** What the generator's buildSurface does, with the deep blocks shortened when allowed. */
    static void buildSurface(RandomState random, BiomeManager biomes, ChunkAccess chunk, NoiseChunk noise,
            SurfaceRules.RuleSource rules) {
        State state = STATES.computeIfAbsent(rules, k -> new State());
        if (!WorldgenCompat.deepSurfaceAllowed() || state.off) {
            random.surfaceSystem().buildSurface(random, biomes, chunk, noise, rules);
            return;
        }
        Deep deep = new Deep(state, state.compared.get() < COMPARE || state.highest == UNKNOWN);
        // The rules' context is not public: the rule source is wrapped through its interface.
        SurfaceRules.RuleSource wrapped = (SurfaceRules.RuleSource) Proxy.newProxyInstance(
                SurfaceRules.RuleSource.class.getClassLoader(), new Class<?>[] {SurfaceRules.RuleSource.class},
                (proxy, method, args) -> method.getName().equals("apply")
                        ? deep.of((SurfaceRules.SurfaceRule) method.invoke(rules, args)) : method.invoke(rules, args));
        random.surfaceSystem().buildSurface(random, biomes, chunk, noise, wrapped);
        if (deep.compare) {
            synchronized (state) {
                if (deep.highest > state.highest + MARGIN && state.highest != UNKNOWN) {
                    COUNTS[3].increment();
                    state.off = true;
                }
                state.highest = Math.max(state.highest, deep.highest);
            }
            COUNTS[2].increment();
            state.compared.incrementAndGet();
        } else if (deep.blocks > 0) {
            COUNTS[0].add(deep.blocks);
            COUNTS[1].increment();
        }
    }

    /** One chunk's rule: tracks the run of default blocks it is asked about down each column. */
    private static final class Deep {
        final State state;
        final boolean compare;
        SurfaceRules.SurfaceRule rule;
        int x = Integer.MIN_VALUE;
        int y;
        int z;
        int depth;
        int highest = UNKNOWN;
        long blocks;

        Deep(State state, boolean compare) {
            this.state = state;
            this.compare = compare;
        }

        SurfaceRules.SurfaceRule of(SurfaceRules.SurfaceRule rule) {
            this.rule = rule;
            return this::tryApply;
        }

        BlockState tryApply(int x, int y, int z) {
            depth = x == this.x && z == this.z && y == this.y - 1 ? depth + 1 : 1;
            this.x = x;
            this.y = y;
            this.z = z;
            if (depth > DEPTH && !compare && y > state.highest + MARGIN) {
                blocks++;
                return null;
            }
            BlockState result = rule.tryApply(x, y, z);
            if (depth > DEPTH && result != null) {
                highest = Math.max(highest, y);
            }
            return result;
        }
    }
}
