// Stand-in for Chunky's ChunkyAPI.
package org.popcraft.chunky.api;
/**
 * Declares only three of ChunkyAPI's methods.
 */
public interface ChunkyAPI {
  boolean isRunning(final String world);
  boolean pauseTask(final String world);
  boolean continueTask(final String world);
}
