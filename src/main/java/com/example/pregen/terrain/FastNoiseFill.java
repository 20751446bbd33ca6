package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

/**
 * The cell-skipping noise fill of the fused terrain path.
 */
public final class FastNoiseFill {
    /** The decisions and shortcuts counted, in the order DynamicBatchPreGen.logCellSkipping reads. */
    static final LongAdder[] CELLS = new LongAdder[21];

    static {
        for (int i = 0; i < CELLS.length; i++) {
            CELLS[i] = new LongAdder();
        }
    }

    private FastNoiseFill() {
    }

    /** A snapshot of the running totals. */
    public static long[] cellCounts() {
        long[] counts = new long[CELLS.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = CELLS[i].sum();
        }
        return counts;
    }
}
