/*
 * Exposes the beardifier's private iterators over its rigid structure pieces and jigsaw junctions.
 * CellBeards reads them by rewinding and then restoring each iterator's position, so the
 * beardifier's own iteration is left where it was.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The beardifier's structure pieces and jigsaw junctions, as iterators it rewinds itself. */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    @Accessor("pieceIterator")
    ObjectListIterator<Beardifier.Rigid> pregen$getPieceIterator();

    @Accessor("junctionIterator")
    ObjectListIterator<JigsawJunction> pregen$getJunctionIterator();
}
