package com.example.pregen;

/**
 * Splits the area into square tiles of chunks, each generated as one batch. The area is a square
 * of sizeBlocks blocks centred on the centre, or the circle of radius sizeBlocks / 2 inscribed in
 * it. Tiles are laid from the area's min chunk. When the ring is covered, the first and last tile
 * on each axis grow by one chunk outwards, so every ring chunk falls inside exactly one tile.
 */
final class ChunkBatchPlan {
    enum Shape { SQUARE, CIRCLE }

    /** minBlockX is minChunkX * 16: tiles are chunk-aligned, unlike the area's min block. */
    record Tile(int minBlockX, int minBlockZ, int chunksX, int chunksZ, int minChunkX, int minChunkZ) {
    }

    private final Shape shape;
    private final int centerX;
    private final int centerZ;
    private final long radius;
    private final int minBlockX;
    private final int minBlockZ;
    private final int minChunkX;
    private final int minChunkZ;
    private final int chunksX;
    private final int chunksZ;
    private final int tileChunks;
    private final int totalChunks;
    private volatile boolean coverRing;
    private volatile int totalBatches = -1;

    /**
     * Throws ArithmeticException when the area holds more chunks than an int counts.
     */
    ChunkBatchPlan(int sizeBlocks, int batchSizeBlocks, int centerX, int centerZ, Shape shape) {
        if (sizeBlocks < 1 || batchSizeBlocks < 1) {
            throw new IllegalArgumentException("Area and batch sizes must be at least 1 block");
        }
        this.shape = shape;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = sizeBlocks / 2;
        this.minBlockX = centerX - sizeBlocks / 2;
        this.minBlockZ = centerZ - sizeBlocks / 2;
        // floorDiv rounds toward negative infinity, so block -1 lies in chunk -1.
        this.minChunkX = Math.floorDiv(minBlockX, 16);
        this.minChunkZ = Math.floorDiv(minBlockZ, 16);
        this.chunksX = Math.floorDiv(minBlockX + sizeBlocks - 1, 16) - minChunkX + 1;
        this.chunksZ = Math.floorDiv(minBlockZ + sizeBlocks - 1, 16) - minChunkZ + 1;
        // A tile is at least batchSizeBlocks wide.
        this.tileChunks = (batchSizeBlocks + 15) / 16;
        this.totalChunks = Math.toIntExact(count(minChunkX, minChunkZ, chunksX, chunksZ));
    }

    Shape shape() { return shape; }

    int minBlockX() { return minBlockX; }

    int minBlockZ() { return minBlockZ; }

    /** Chunks across the area's bounding square. */
    int chunksX() { return chunksX; }

    int chunksZ() { return chunksZ; }

    /** Must be set before the tiles are read: it moves the edge tiles' bounds. */
    void coverRing(boolean cover) {
        this.coverRing = cover;
        this.totalBatches = -1;
    }

    boolean coversRing() { return coverRing; }

    int tilesPerAxis() {
        return Math.max(ceilDiv(chunksX, tileChunks), ceilDiv(chunksZ, tileChunks));
    }

    /**
     * Tiles past the area on its shorter axis have no chunks.
     */
    Tile tile(int tx, int tz) {
        int[] x = span(tx, minChunkX, chunksX);
        int[] z = span(tz, minChunkZ, chunksZ);
        return new Tile(x[0] * 16, z[0] * 16, x[1], z[1], x[0], z[0]);
    }

    /** Start and length of tile t on one axis. */
    private int[] span(int t, int min, int chunks) {
        int start = min + t * tileChunks;
        int length = Math.max(0, Math.min(tileChunks, min + chunks - start));
        if (coverRing && length > 0) {
            if (t == 0) {
                start--;
                length++;
            }
            if (start + length == min + chunks) {
                length++;
            }
        }
        return new int[] {start, length};
    }

    /**
     * A tile is a batch when it holds a chunk the plan generates. With the ring covered, a tile
     * without area chunks holds a ring chunk exactly when an area chunk lies right beside it.
     */
    boolean isBatch(Tile tile) {
        int grow = coverRing ? 1 : 0;
        return tile.chunksX() > 0 && tile.chunksZ() > 0 && count(tile.minChunkX() - grow, tile.minChunkZ() - grow,
                tile.chunksX() + 2 * grow, tile.chunksZ() + 2 * grow) > 0;
    }

    /** The number of the tile's chunks that containsChunk accepts. */
    int areaChunks(Tile tile) {
        return (int) count(tile.minChunkX(), tile.minChunkZ(), tile.chunksX(), tile.chunksZ());
    }

    int totalBatches() {
        int total = totalBatches;
        if (total < 0) {
            total = 0;
            int tiles = tilesPerAxis();
            for (int tx = 0; tx < tiles; tx++) {
                for (int tz = 0; tz < tiles; tz++) {
                    if (isBatch(tile(tx, tz))) {
                        total++;
                    }
                }
            }
            totalBatches = total;
        }
        return total;
    }

    int totalChunks() { return totalChunks; }

    /**
     * Square: the chunk overlaps the square's blocks. Circle: the chunk's centre (16x + 8,
     * 16z + 8) lies within the radius of the centre point.
     */
    boolean containsChunk(int x, int z) {
        if (x < minChunkX || z < minChunkZ || x >= minChunkX + chunksX || z >= minChunkZ + chunksZ) {
            return false;
        }
        if (shape == Shape.SQUARE) {
            return true;
        }
        long dx = 16L * x + 8 - centerX;
        long dz = 16L * z + 8 - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /** A chunk outside the area with an area chunk among its 8 neighbours. */
    boolean inRing(int x, int z) {
        if (containsChunk(x, z)) {
            return false;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (containsChunk(x + dx, z + dz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The area, plus the ring when it is covered. */
    boolean generates(int x, int z) {
        return containsChunk(x, z) || (coverRing && inRing(x, z));
    }

    /**
     * Counts the area chunks in a rectangle of chunks, one row at a time.
     */
    private long count(int x0, int z0, int sizeX, int sizeZ) {
        int fromX = Math.max(x0, minChunkX);
        int toX = Math.min(x0 + sizeX, minChunkX + chunksX) - 1;
        int fromZ = Math.max(z0, minChunkZ);
        int toZ = Math.min(z0 + sizeZ, minChunkZ + chunksZ) - 1;
        if (fromX > toX || fromZ > toZ) {
            return 0;
        }
        if (shape == Shape.SQUARE) {
            return (long) (toX - fromX + 1) * (toZ - fromZ + 1);
        }
        long total = 0;
        for (int z = fromZ; z <= toZ; z++) {
            long dz = 16L * z + 8 - centerZ;
            long room = radius * radius - dz * dz;
            if (room < 0) {
                continue;
            }
            // s is the exact integer square root of room: |16x + 8 - centerX| <= s.
            long s = (long) Math.sqrt((double) room);
            while (s * s > room) {
                s--;
            }
            while ((s + 1) * (s + 1) <= room) {
                s++;
            }
            long lo = Math.max(fromX, -Math.floorDiv(-(centerX - 8 - s), 16));
            long hi = Math.min(toX, Math.floorDiv(centerX - 8 + s, 16));
            total += Math.max(0, hi - lo + 1);
        }
        return total;
    }

    private static int ceilDiv(int a, int b) {
        return -Math.floorDiv(-a, b);
    }
}
