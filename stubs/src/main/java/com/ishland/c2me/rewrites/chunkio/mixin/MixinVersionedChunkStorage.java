// Stand-in for C2ME's mixin of the same name: ChunkStorage creates C2ME's IOWorker instead of Minecraft's.
package com.ishland.c2me.rewrites.chunkio.mixin;
import com.ishland.c2me.rewrites.chunkio.common.*;
import java.nio.file.*;
import net.minecraft.world.level.chunk.storage.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.injection.*;
@Mixin(ChunkStorage.class)
public class MixinVersionedChunkStorage {
  @Redirect(method = "<init>", at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/chunk/storage/RegionStorageInfo;Ljava/nio/file/Path;Z)Lnet/minecraft/world/level/chunk/storage/IOWorker;"))
  private IOWorker redirectStorageIoWorker(RegionStorageInfo info, Path path, boolean sync) {
    return new C2MEStorageVanillaInterface(info, path, sync);
  }
}
