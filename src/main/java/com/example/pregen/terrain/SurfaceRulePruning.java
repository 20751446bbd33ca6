package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * The surface rules' evaluation context, which the shortcuts read as Minecraft fills it in.
 */
public final class SurfaceRulePruning {
    private static final Class<?> CONTEXT = find();

    private SurfaceRulePruning() {
    }

    /** SurfaceRules.Context, which is not public, found among the nested classes by name. */
    public static Class<?> contextClass() {
        return CONTEXT;
    }

    private static Class<?> find() {
        for (Class<?> member : SurfaceRules.class.getDeclaredClasses()) {
            if (member.getSimpleName().equals("Context")) {
                return member;
            }
        }
        throw new IllegalStateException("SurfaceRules.Context not found");
    }
}
