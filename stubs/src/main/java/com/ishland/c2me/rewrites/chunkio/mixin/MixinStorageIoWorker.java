// Stand-in for C2ME's mixin of the same name: C2ME's IOWorker leaves Minecraft's own storage unset (fail fast).
package com.ishland.c2me.rewrites.chunkio.mixin;
import com.ishland.c2me.rewrites.chunkio.common.*;
import net.minecraft.world.level.chunk.storage.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.injection.*;
import org.spongepowered.asm.mixin.injection.callback.*;
@Mixin(IOWorker.class)
public class MixinStorageIoWorker {
  @Mutable @Shadow @Final private RegionFileStorage storage;
  @Inject(method = "<init>", at = @At("RETURN"))
  private void onInit(CallbackInfo ci) { if ((Object) this instanceof C2MEStorageVanillaInterface) storage = null; }
}
