package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

/**
 * Places the surface blocks below the ground without asking the surface rules block by block.
 */
public final class DeepSurface {
    /** Blocks placed, chunks shortened, chunks compared with the rules, differences found. */
    static final LongAdder[] COUNTS = {new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()};

    private DeepSurface() {
    }

    public static long[] counts() {
        return new long[] {COUNTS[0].sum(), COUNTS[1].sum(), COUNTS[2].sum(), COUNTS[3].sum()};
    }
}
