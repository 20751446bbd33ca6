// Stand-in for Minecraft 1.21.10's ProgressListener: told how far a save got.
package net.minecraft.util;
public interface ProgressListener { void progressStagePercentage(int percentage); }
