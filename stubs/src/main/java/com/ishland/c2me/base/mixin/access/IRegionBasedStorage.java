// Stand-in for C2ME's accessor IRegionBasedStorage.
package com.ishland.c2me.base.mixin.access;
import java.io.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.storage.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.gen.*;
@Mixin(RegionFileStorage.class)
public interface IRegionBasedStorage {
  @Invoker("getRegionFile")
  RegionFile invokeGetRegionFile(ChunkPos pos) throws IOException;
}
