/*
 * Exposes the region storage's folder, its linked cache of open region files and its private
 * opener, so region files can be reached directly.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The region folder, its cache of open region files, and opening one. */
@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
    @Accessor("folder")
    Path pregen$getFolder();

    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<RegionFile> pregen$getRegionCache();

    /**
     * Invokes the private opener, which gives the region file holding the given chunk and may
     * throw IOException when that file cannot be opened.
     */
    @Invoker("getRegionFile")
    RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException;
}
