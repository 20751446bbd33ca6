package io.github.pongsapat3791.ultrafastpregen.api;

/** A pre-generation run as listeners see it. */
public interface PregenRun {
    /** The dimension's id, such as minecraft:overworld. */
    String dimension();

    int sizeBlocks();

    int centerX();

    int centerZ();

    double progressPercent();

    int chunksDone();

    int chunksTotal();

    boolean completed();

    boolean failed();
}
