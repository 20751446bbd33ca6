// Stand-in for Chunky's ChunkyProvider: the running Chunky.
package org.popcraft.chunky;
public final class ChunkyProvider {
  static Chunky instance;
  public static Chunky get() { if (instance == null) throw new IllegalStateException("Chunky is not loaded."); return instance; }
}
