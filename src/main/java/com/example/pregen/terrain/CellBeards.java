package com.example.pregen.terrain;

import com.example.pregen.mixin.BeardifierAccessor;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Reads the structure pieces and junctions a beardifier adjusts the terrain around. The beardifier
 * keeps them behind iterators that it rewinds itself; they are read without moving them.
 */
public final class CellBeards {
    private CellBeards() {
    }

    public static List<Beardifier.Rigid> pieces(BeardifierAccessor beardifier) {
        return readAll(beardifier.pregen$getPieceIterator());
    }

    public static List<JigsawJunction> junctions(BeardifierAccessor beardifier) {
        return readAll(beardifier.pregen$getJunctionIterator());
    }

    /** Every element, with the iterator left at the index it had. */
    private static <T> List<T> readAll(ObjectListIterator<T> iterator) {
        int at = iterator.nextIndex();
        while (iterator.hasPrevious()) {
            iterator.previous();
        }
        List<T> all = new ArrayList<>();
        while (iterator.hasNext()) {
            all.add(iterator.next());
        }
        iterator.back(all.size() - at);
        return all;
    }
}
