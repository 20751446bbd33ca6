/*
 * Unit tests of ChunkBatchPlan's geometry on plain numbers: how many chunks a square or circle
 * holds, how it splits into tiles, and where the covered ring around the area lies. Each test
 * builds a plan from size, batch size, centre and shape and checks it against values counted
 * independently in the test.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChunkBatchPlanTest {
    @Test
    void squareCountsChunksOverlappingItsBlocks() {
        // Blocks -500..499 are chunks -32..31: floorDiv, not truncation.
        ChunkBatchPlan plan = new ChunkBatchPlan(1000, 512, 0, 0, ChunkBatchPlan.Shape.SQUARE);
        // Blocks -500..499 span 64 chunks per axis, 64·64 = 4096; a 512-block batch is 32 chunks,
        // so 2 tiles per axis and 4 batches.
        assertEquals(4096, plan.totalChunks());
        assertEquals(2, plan.tilesPerAxis());
        assertEquals(4, plan.totalBatches());
        // The expected first tile pairs the corner chunk -32 with its block -512 (-32·16) and 32
        // chunks per side.
        assertEquals(new ChunkBatchPlan.Tile(-512, -512, 32, 32, -32, -32), plan.tile(0, 0));
        assertTrue(plan.containsChunk(-32, 31));
        assertFalse(plan.containsChunk(-33, 0));
        assertFalse(plan.containsChunk(32, 0));
        // Blocks -8..23 touch chunks -1..1.
        assertEquals(9, new ChunkBatchPlan(32, 512, 8, 8, ChunkBatchPlan.Shape.SQUARE).totalChunks());
    }

    @Test
    void circleHoldsChunksWhoseCentreIsWithinTheRadius() {
        ChunkBatchPlan plan = new ChunkBatchPlan(600, 160, -37, 91, ChunkBatchPlan.Shape.CIRCLE);
        int inside = 0;
        for (int x = -40; x < 40; x++) {
            for (int z = -40; z < 40; z++) {
                // Distances from the chunk's centre block 16x+8 to the circle's centre (-37, 91);
                // the edge counts as inside through <=.
                long dx = 16 * x + 8 + 37;
                long dz = 16 * z + 8 - 91;
                boolean expected = dx * dx + dz * dz <= 300 * 300;
                assertEquals(expected, plan.containsChunk(x, z), x + "," + z);
                inside += expected ? 1 : 0;
            }
        }
        assertEquals(inside, plan.totalChunks());
        for (boolean ring : new boolean[] {false, true}) {
            // The area's chunk count summed over tiles must match with the ring off and on, so
            // areaChunks counts no ring chunks.
            plan.coverRing(ring);
            int sum = 0;
            for (int tx = 0; tx < plan.tilesPerAxis(); tx++) {
                for (int tz = 0; tz < plan.tilesPerAxis(); tz++) {
                    sum += plan.areaChunks(plan.tile(tx, tz));
                }
            }
            assertEquals(inside, sum);
        }
    }

    @Test
    void coveredRingLiesInBatchTiles() {
        for (ChunkBatchPlan.Shape shape : ChunkBatchPlan.Shape.values()) {
            // 35 chunks across in tiles of 5: the ring columns lie outside the area's tiles.
            ChunkBatchPlan plan = new ChunkBatchPlan(560, 80, -1000, 3000, shape);
            plan.coverRing(true);
            int ring = 0;
            for (int x = -110; x < -10; x++) {
                for (int z = 130; z < 230; z++) {
                    boolean near = false;
                    // Offsets d/3-1 and d%3-1 cover -1..1 on both axes, the chunk itself included.
                    for (int d = 0; d < 9; d++) {
                        near |= plan.containsChunk(x + d / 3 - 1, z + d % 3 - 1);
                    }
                    boolean expected = near && !plan.containsChunk(x, z);
                    assertEquals(expected, plan.inRing(x, z), x + "," + z);
                    assertEquals(expected || plan.containsChunk(x, z), plan.generates(x, z));
                    ring += expected ? 1 : 0;
                }
            }
            int inTiles = 0;
            for (int tx = 0; tx < plan.tilesPerAxis(); tx++) {
                for (int tz = 0; tz < plan.tilesPerAxis(); tz++) {
                    ChunkBatchPlan.Tile t = plan.tile(tx, tz);
                    for (int x = t.minChunkX(); x < t.minChunkX() + t.chunksX(); x++) {
                        for (int z = t.minChunkZ(); z < t.minChunkZ() + t.chunksZ(); z++) {
                            if (plan.inRing(x, z)) {
                                assertTrue(plan.isBatch(t));
                                inTiles++;
                            }
                        }
                    }
                }
            }
            // Every ring chunk seen in a tile was asserted to be in a batch tile; the count match
            // ties that sweep to the ring counted above.
            assertEquals(ring, inTiles, shape.name());
        }
    }
}
